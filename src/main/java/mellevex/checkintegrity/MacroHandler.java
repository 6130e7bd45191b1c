package mellevex.checkintegrity;

import java.util.Properties;

/**
 * Macros are written as $$name$$ inside a pattern; two macros must be separated by fixed text.
 */
class MacroHandler {

    /**
     * This method ensures that a string matches the given pattern and performs
     * the required macro substitution to a property object containing the
     * macro-arguments pairs.
     */
    static boolean isMatching(String pattern,
            String text,
            Properties replacements) {
        // Example: pattern "a$$x$$b" against "a12b" stores x=12 and matches. A value must be
        // non-empty unless its macro ends the pattern.
        int macroPos = pattern.indexOf("$$");
        int matchedPatternLength = -1; // Keep track of how much of the text was
                                       // matched

        while (macroPos != -1) {
            // At the first matching, process the entire matched
            // string (= fixed part of the pattern)
            //
            if (matchedPatternLength == -1) {
                // Only the first pass checks the fixed prefix. Later fixed parts are consumed
                // together with the macro before them.
                if (!text.startsWith(pattern.substring(0, macroPos))) return false;
                matchedPatternLength = macroPos;
            }

            int macroEnd = pattern.indexOf("$$", macroPos + 2);

            if (macroEnd == -1) return false; // unterminated macro

            int nextPos = -1;
            // Now look for start of text after macro substitution
            //
            String macroArg = pattern.substring(macroPos + 2, macroEnd);
            nextPos = pattern.indexOf("$$", macroEnd + 2);

            String postMacroStr = pattern.substring(macroEnd + 2);
            if (nextPos != -1) {
                postMacroStr = pattern.substring(macroEnd + 2, nextPos);
                // Adjacent macros are not supported
                if ("".equals(postMacroStr)) return false;
            }

            // Determine the macro-substitution end-pos
            //
            int textMacroEnd = -1;
            if (postMacroStr.equals("")) {
                textMacroEnd = text.length();
            } else {
                // The last occurrence is used, so a value takes as much as it can: "$$x$$-$$y$$"
                // on "1-2-3" gives x=1-2 and y=3.
                textMacroEnd = text.lastIndexOf(postMacroStr);
                // An end at or before the matched position would give an empty value, so it counts
                // as no match.
                if (textMacroEnd <= matchedPatternLength) textMacroEnd = -1;
            }

            // Check if text was found later in...
            //
            if (textMacroEnd == -1) return false;

            // Values are stored as they are found, so the properties may be partly filled when
            // false is returned.
            replacements.setProperty(macroArg,
                    text
                            .substring(matchedPatternLength, textMacroEnd));
            matchedPatternLength = textMacroEnd
                    + postMacroStr.length(); // Include end string in how
                                             // much of text was matched
            macroPos = nextPos; // Next fixed string
        }

        // With no macro in the pattern, only an exact match succeeds.
        if (matchedPatternLength == -1) return text.equals(pattern);
        // The pattern must consume all of the text.
        return (text.length() == matchedPatternLength ? true : false);
    }

    /**
     * Replaces every macro of the pattern by its value from the given
     * properties. Returns null if a macro is malformed or has no value.
     */
    static String replaceMacros(String pattern,
            Properties replacements) {
        String newString = pattern;
        int macroPos = newString.indexOf("$$");

        while (macroPos != -1) {
            int macroEnd = newString.indexOf("$$", macroPos + 2);

            if (macroEnd == -1) return null;

            // Determine strings before and after the macro
            //
            String preMacroStr = newString.substring(0, macroPos);
            String macroArg = newString.substring(macroPos + 2, macroEnd);
            int nextPos = newString.indexOf("$$", macroEnd + 2);
            String postMacroStr = newString.substring(macroEnd + 2);
            if (nextPos != -1) {
                String tmp = newString.substring(macroEnd + 2, nextPos);
                if ("".equals(tmp)) return null;
            }

            // Any macro without a value makes the whole result null rather than a partial string.
            if (replacements.getProperty(macroArg) == null) return null;
            newString = preMacroStr + replacements.getProperty(macroArg)
                    + postMacroStr;
            // The next search starts after the inserted value, so a "$$" inside a value is not
            // expanded. Example: "a$$x$$b$$y$$" with x=12 gives 1+2+(7-6)=4, the "$$" after
            // "a12b".
            macroPos = (nextPos == -1) ? -1
                    : preMacroStr.length()
                            + replacements.getProperty(macroArg).length()
                            + nextPos - (macroEnd + 2);
        }
        return newString;
    }
}
