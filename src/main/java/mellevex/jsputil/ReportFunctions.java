/*
 * Helpers for report pages that resolve an author's display name and count the words in a template
 * text.
 */
package mellevex.jsputil;

import mellevex.util.Helper;

public class ReportFunctions{

	public static String getAuthorName( String authorUserId, String authorName ){
		// A null id yields null. Otherwise the name comes from the Helper lookup.
		if(authorUserId == null) return null;
		return Helper.getUserName( authorUserId );
	}

    public static boolean charFromWord(char c){
        if (c >= 'a' && c <= 'z'){
            return true;
        }
        if (c >= 'A' && c <= 'Z'){
            return true;
        }
        if (c >= '0' && c <= '9'){
            return true;
        }
        // Words may contain underscores, hyphens and apostrophes, so "it's" counts as one word.
        if (c == '_' || c == '-' || c == '\''){
            return true;
        }
        return false;
    }

    public static int wordCounter(String tmpl){
        if (tmpl == null) return 0;
        boolean p = false;
        int count = 0;
        for(int i=0; i<tmpl.length(); i++){
            boolean q = charFromWord( tmpl.charAt(i) );
            // A word is counted where a word character follows a non-word character or the start
            // of the text. For example, "it's a-b, c" gives 3.
            if ((!p) && q){
                count++;
            }
            p = q;
        }
        return count;
    }
}
