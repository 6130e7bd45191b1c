/*
 * Static helpers shared by the web code: logging to syslog with a stderr fallback, paired
 * encode/decode routines for HTML, URLs, SQL literals, radix-36 names and backslash protection,
 * password hashing and checking, file, lock and directory utilities, DICOM tag lookups that fall
 * back to the study table, external process execution, task queueing and a database-backed number
 * sequence. The only shared mutable state is the lazily created logger and the synchronized
 * counter, which task file names use. The logger is built on the first log call rather than at
 * class load, so loading this class never reaches IMEnv.
 */
package mellevex.util;

import mellevex.dicom.DicomTag;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers used all over the code: logging, encodings, files,
 * external commands and task queueing.
 * The static initialisation must not touch IMEnv or Syslog (IMEnv's own
 * static initializer uses this class); the logger is created on first use.
 */
public class Helper {

    /**
     * Stays null until the first log call creates it from IMEnv's LOG_FACILITY setting; if
     * creation throws, it stays null and the next call tries again.
     */
    private static Syslog s_logger = null;

    // random start, so that task and temp names of different processes do not collide
    private static int s_counter = new Random().nextInt(1000000);

    /*---------------------------- logging and debug ----------------------------*/

    private static void log(int priority, String where, String msg) {
        // Built before the try block so the stderr fallback prints exactly the text that syslog
        // would have received.
        String line = where + ": " + msg;
        try {
            if (s_logger == null) {
                String facility = IMEnv.getEnv("LOG_FACILITY");
                // A missing LOG_FACILITY selects the numeric LOG_USER constructor; otherwise the
                // facility text goes to the String overload.
                s_logger = (facility == null) ? new Syslog("jsplogger", 0, Syslog.LOG_USER)
                                              : new Syslog("jsplogger", 0, facility);
            }
            s_logger.syslog(priority, line);
        } catch (Throwable t) {
            // no environment or no native syslog library (yet)
            System.err.println(line);
        }
    }

    public static void DEBUG(String where, String msg) {
        log(Syslog.LOG_DEBUG, where, msg);
    }

    public static void ERRORLOG(String where, String msg) {
        log(Syslog.LOG_ERR, where, msg);
    }

    public static void EXCEPTIONLOG(Throwable t) {
        // The whole stack trace goes out as a single error-level message tagged "EXCEPTION".
        ERRORLOG("EXCEPTION", throwable2String(t));
    }

    public static void debugTrace() {
        // A new Throwable is created without being thrown, only to capture the current call stack,
        // which is then logged at debug level.
        DEBUG("debugTrace", throwable2String(new Throwable("call stack")));
    }

    public static String throwable2String(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushes so everything printStackTrace wrote through the PrintWriter is in the
        // StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    /** Debug rendering of any object: stack traces, properties, collections and arrays. */
    public static String toString(Object o) {
        // Throwable and Properties are tested first, collections are turned into arrays to share
        // array2String's format, and anything else, including null, goes through String.valueOf,
        // which yields "null".
        if (o instanceof Throwable) {
            return throwable2String((Throwable) o);
        }
        if (o instanceof Properties) {
            return props2String((Properties) o);
        }
        if (o instanceof Collection) {
            return array2String(((Collection<?>) o).toArray());
        }
        if (o instanceof Object[]) {
            return array2String((Object[]) o);
        }
        return String.valueOf(o);
    }

    /** Same format as TabBean.array2String (not called, its static init needs IMEnv, DotcomConfig and Syslog). */
    public static String array2String(Object[] a) {
        if (a == null) {
            return "null";
        }
        // For {"a", null} the result is "length=2\na<br>\nnull<br>\n"; null elements print as
        // "null".
        StringBuilder sb = new StringBuilder("length=" + a.length + "\n");
        for (int i = 0; i < a.length; i++) {
            sb.append(a[i]).append("<br>\n");
        }
        return sb.toString();
    }

    public static String props2String(Properties p) {
        if (p == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // The TreeSet sorts the keys so the output order is stable; stringPropertyNames includes
        // defaults and only entries whose key and value are both Strings.
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            sb.append(key).append('=').append(p.getProperty(key)).append('\n');
        }
        return sb.toString();
    }

    /** Parameters and headers of a request, safe inside an HTML comment; passwords are masked. */
    public static String request2String2(HttpServletRequest r) {
        if (r == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("parameters:\n");
        for (Enumeration<?> e = r.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String lname = name.toLowerCase();
            // Names are matched case-insensitively by substring, so "newPassword" and "PWD2" are
            // masked; a masked value is always six stars, whatever its length or count.
            boolean secret = lname.contains("passw") || lname.contains("pwd");
            String[] values = r.getParameterValues(name);
            // Several values of one parameter are joined with commas, and a null value array
            // prints as empty.
            sb.append(name).append('=')
              .append(secret ? "******" : (values == null ? "" : String.join(",", values))).append('\n');
        }
        sb.append("headers:\n");
        for (Enumeration<?> e = r.getHeaderNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // Header values are not masked, and getHeader returns only the first value of a
            // repeated header.
            sb.append(name).append(": ").append(r.getHeader(name)).append('\n');
        }
        // Encoding comes first, then each "--" is split so the text cannot close an enclosing HTML
        // comment; "a--b" becomes "a- -b".
        return replace(htmlEncode(sb.toString()), "--", "- -");
    }

    /*---------------------------- encoding and escaping ----------------------------*/

    public static String htmlEncode(String s) {
        return htmlEncode(s, false, false);
    }

    /** nbsp: spaces become &amp;nbsp; (OPTION labels, DCStringField values) */
    public static String htmlEncode(String s, boolean nbsp) {
        return htmlEncode(s, nbsp, false);
    }

    /** br: line breaks become &lt;BR&gt; (read-only display; not inside a TEXTAREA) */
    public static String htmlEncode(String s, boolean nbsp, boolean br) {
        if (s == null) {
            // Null maps to "", so callers can concatenate the result directly.
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '"':  sb.append("&quot;"); break;
                // The apostrophe is written as a numeric entity; htmlDecode maps it back through
                // its "#" branch.
                case '\'': sb.append("&#39;"); break;
                case ' ':  sb.append(nbsp ? "&nbsp;" : " "); break;
                // With br set, CR is dropped so "\r\n" gives a single break: "a\r\nb" becomes
                // "a<BR>\nb".
                case '\r': if (!br) sb.append(c); break;
                case '\n': sb.append(br ? "<BR>\n" : "\n"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String htmlDecode(String s) {
        // Null, or text without '&', is returned as the same instance; unlike htmlEncode, null
        // stays null.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            // An entity is only tried when a ';' follows within ten characters of the '&';
            // otherwise the '&' is copied literally and the scan goes on.
            if (semi < 0 || semi - i > 10) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            String rep = null;
            if ("amp".equals(ent)) rep = "&";
            else if ("lt".equals(ent)) rep = "<";
            else if ("gt".equals(ent)) rep = ">";
            else if ("quot".equals(ent)) rep = "\"";
            else if ("apos".equals(ent)) rep = "'";
            else if ("nbsp".equals(ent)) rep = " ";
            else if (ent.startsWith("#")) {
                try {
                    // "#x41" parses as hex 65 and "#65" as decimal 65; both give "A".
                    int code = (ent.startsWith("#x") || ent.startsWith("#X"))
                               ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                    rep = new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    rep = null;
                }
            }
            if (rep == null) {
                // Unknown or malformed entity: only the '&' is consumed, so the rest of the entity
                // is copied as plain text on later passes.
                sb.append(c);
                i++;
            } else {
                sb.append(rep);
                // On success the scan continues after the ';'.
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    public static String URLEncode(String s) {
        if (s == null) {
            return "";
        }
        // This is form encoding, so a space becomes '+', not "%20"; URLDecode turns it back.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Returns malformed input unchanged. */
    public static String URLDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Malformed escapes such as "%zz" or a trailing '%' make decode throw, and the input
            // is then returned as it was.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Escapes a value for a quoted SQL literal (MySQL, backslash escapes enabled). */
    public static String sqlEncode(String s) {
        return sqlEncode(s, false);
    }

    /** forLike: also escapes % and _ (and the backslash once more) for a LIKE pattern. */
    public static String sqlEncode(String s, boolean forLike) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // For LIKE, a backslash becomes four backslashes: the string literal reduces them
                // to two, and LIKE reads those as one literal backslash.
                case '\\': sb.append(forLike ? "\\\\\\\\" : "\\\\"); break;
                // Quotes are backslash-escaped rather than doubled, so "O'Brien" becomes O\'Brien
                // inside the quoted literal.
                case '\'': sb.append("\\'"); break;
                case '"':  sb.append("\\\""); break;
                case '\0': sb.append("\\0"); break;
                case '%':
                // With forLike, "50%" becomes 50\\% in the literal, which LIKE sees as \% and so
                // as a literal percent sign; without forLike, % and _ pass through unchanged.
                case '_':  sb.append(forLike ? "\\\\" : "").append(c); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Char codes in radix 36 joined by '_': a valid name/identifier part, never contains 'X'. */
    public static String encodeByRty(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(3 * s.length());
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) {
                sb.append('_');
            }
            // Integer.toString uses the lower-case digits 0-9a-z, so no 'X' can appear; "Ab"
            // encodes as "1t_2q" (65 = 1*36+29, 98 = 2*36+26). The '_' separator is needed because
            // codes take one to four digits.
            sb.append(Integer.toString(s.charAt(i), Character.MAX_RADIX));
        }
        return sb.toString();
    }

    /** Inverse of encodeByRty; throws NumberFormatException on malformed input. */
    public static String decodeByRty(String s) {
        // Null and "" are returned unchanged, so encodeByRty("") round-trips.
        if (s == null || s.length() == 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() / 2 + 1);
        // The -1 limit keeps empty tokens, so "1t__2q" or a trailing '_' yields "", which parseInt
        // rejects; the range check catches negative tokens such as "-1".
        for (String token : s.split("_", -1)) {
            int code = Integer.parseInt(token, Character.MAX_RADIX);
            if (code < 0 || code > Character.MAX_VALUE) {
                throw new NumberFormatException("Not a character code: " + token);
            }
            sb.append((char) code);
        }
        return sb.toString();
    }

    /** One-line form of a value for "KEY: value" records. */
    public static String encodeProcessable(String s) {
        // URL encoding turns line breaks, ':' and other separators into escapes, so the value fits
        // on one line; null encodes as "" and decodes back as "".
        return URLEncode(s);
    }

    public static String decodeProcessable(String s) {
        return URLDecode(s);
    }

    /** URL-encoded items joined by ',' (safe in a hidden form field). */
    public static String encodeList(String[] items) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Commas inside items become "%2C", so splitting on ',' is unambiguous: {"a,b","c"}
            // gives "a%2Cb,c"; null items encode as "".
            sb.append(URLEncode(items[i]));
        }
        return sb.toString();
    }

    public static List<String> decomposeEncodedList(String s) {
        if (s == null) {
            return null;
        }
        List<String> ret = new ArrayList<String>();
        // Empty input yields an empty list and null yields null; the -1 split limit keeps trailing
        // empty items, so "a," gives ["a", ""].
        if (s.length() > 0) {
            for (String item : s.split(",", -1)) {
                ret.add(URLDecode(item));
            }
        }
        return ret;
    }

    /** Backslash-escapes '\', '"' and newline (as \n), so none of them acts as a delimiter. */
    public static String protect(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                // Newline becomes the two characters '\' and 'n', so the result has no line break;
                // unprotect turns it back.
                sb.append("\\n");
            } else {
                if (c == '\\' || c == '"') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unprotect(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Every escaped character comes back as itself except 'n', which becomes a newline; a
            // lone backslash at the end is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                sb.append(c == 'n' ? '\n' : c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Index of the first c not escaped by protect, or -1. */
    public static int findNextUnProtected(String s, char c) {
        if (s == null) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            char x = s.charAt(i);
            if (x == '\\') {
                // Skips the character after a backslash so an escaped one is never matched: for
                // a\"b" and '"' the result is 4.
                i++;
            } else if (x == c) {
                return i;
            }
        }
        return -1;
    }

    /** Salted PBKDF2 (HMAC-SHA256) of the password, as stored in ACCESSTBL.PASSWD:
     *  pbkdf2:&lt;iterations&gt;:&lt;salt hex&gt;:&lt;hash hex&gt;. */
    public static String encodePwd(String plain) {
        byte[] salt = new byte[16];
        // Each call draws a fresh 16-byte salt from the shared SecureRandom, so hashing the same
        // password twice gives different stored strings.
        PWD_RANDOM.nextBytes(salt);
        return encodePwd(plain, 65536, salt);
    }

    /**
     * Initialised during class initialisation, before any static method can run, so encodePwd can
     * use it even though it is declared below.
     */
    private static final SecureRandom PWD_RANDOM = new SecureRandom();

    private static String encodePwd(String plain, int iterations, byte[] salt) {
        try {
            // The key length is given in bits: 256 gives a 32-byte hash, stored as 64 hex digits
            // after the 32-digit salt.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec(String.valueOf(plain).toCharArray(), salt, iterations, 256)).getEncoded();
            return "pbkdf2:" + iterations + ":" + HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 (hex) of the UTF-8 password, the form of ACCESSTBL.PASSWD values stored before encodePwd salted them. */
    private static String sha256Pwd(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                                         .digest(String.valueOf(plain).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                // Two lower-case hex digits per byte, 64 characters in all, the same digits
                // HexFormat would produce.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPwd(String plain, String stored) {
        if (plain == null || stored == null) {
            return false;
        }
        // A stored value of four ':' parts starting with "pbkdf2" is re-derived with its own
        // iteration count and salt, so values made with other counts still verify; anything else
        // is compared as unsalted SHA-256 hex.
        String[] parts = stored.trim().split(":");
        String encoded = (parts.length == 4 && "pbkdf2".equals(parts[0]))
            ? encodePwd(plain, Integer.parseInt(parts[1]), HexFormat.of().parseHex(parts[2])) : sha256Pwd(plain);
        // MessageDigest.isEqual compares the whole byte arrays; different lengths are unequal.
        return MessageDigest.isEqual(encoded.getBytes(StandardCharsets.US_ASCII),
                                     stored.trim().getBytes(StandardCharsets.US_ASCII));
    }

    public static String replace(String s, String from, String to) {
        // An empty from is rejected because String.replace would insert to between every
        // character; a null to deletes the matches.
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        return s.replace(from, (to == null) ? "" : to);
    }

    /** True if every char of s is in charSpec; "a..b" in charSpec is a range. */
    public static boolean containsOnly(String s, String charSpec) {
        if (s == null || charSpec == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean found = false;
            for (int j = 0; j < charSpec.length() && !found; j++) {
                char from = charSpec.charAt(j);
                // A range needs four characters such as "a..z" and is only recognised where all
                // four fit; containsOnly("ab1", "a..z0..9") is true, and an empty s is true.
                if (j + 3 < charSpec.length() && charSpec.charAt(j + 1) == '.' && charSpec.charAt(j + 2) == '.') {
                    found = (c >= from && c <= charSpec.charAt(j + 3));
                    j += 3;
                } else {
                    found = (c == from);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsAny(String s, String chars) {
        if (s == null || chars == null) {
            return false;
        }
        // An empty chars string finds nothing and returns false.
        for (int i = 0; i < chars.length(); i++) {
            if (s.indexOf(chars.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static String getIntWithZeros(int value, int width) {
        StringBuilder sb = new StringBuilder(Integer.toString(value));
        // Pads on the left only: (7, 3) gives "007", while (1234, 2) stays "1234", never
        // truncated.
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /*---------------------------- time and counters ----------------------------*/

    private static String formatTime(String pattern, long ms) {
        // A new SimpleDateFormat per call, since instances keep mutable state; the JVM's default
        // time zone applies.
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getTimeDate() {
        return longToDateTimeSeparated(System.currentTimeMillis());
    }

    /** yyyyMMdd */
    public static String longToDate(long ms) {
        return formatTime("yyyyMMdd", ms);
    }

    /** yyyyMMddHHmmss */
    public static String longToDateTime(long ms) {
        return formatTime("yyyyMMddHHmmss", ms);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String longToDateTimeSeparated(long ms) {
        return formatTime("yyyy-MM-dd HH:mm:ss", ms);
    }

    public static synchronized int getCounter() {
        // Masking with MAX_VALUE wraps an overflow to 0 instead of going negative; synchronized so
        // concurrent callers in this process get distinct values.
        s_counter = (s_counter + 1) & Integer.MAX_VALUE;
        return s_counter;
    }

    /*---------------------------- HTML and request ----------------------------*/

    /** One 3D header cell per comma separated title. */
    public static String header3D(String titles) {
        StringBuilder sb = new StringBuilder();
        // StringTokenizer skips empty tokens, so "A,,B" yields two cells, and null titles yield
        // "".
        StringTokenizer st = new StringTokenizer(titles == null ? "" : titles, ",");
        while (st.hasMoreTokens()) {
            sb.append(headerCell3D(st.nextToken()));
        }
        return sb.toString();
    }

    public static String headerCell3D(String title) {
        return headerCell3D(title, "center", 1);
    }

    public static String headerCell3D(String title, String align, int colspan) {
        // A blank title becomes &nbsp; so the cell keeps its height; other titles are inserted as
        // given, markup included.
        boolean empty = (title == null || title.trim().length() == 0);
        // The colspan attribute is written only for values above 1.
        return "<TD bgcolor=\"#cccccc\" align=\"" + align + "\"" + (colspan > 1 ? " colspan=" + colspan : "")
               + "><FONT color=\"#000000\"><B>" + (empty ? "&nbsp;" : title) + "</B></FONT></TD>";
    }

    public static String passParamsExcept(IMRequest req, String names) {
        // A null request contributes no parameters.
        return (req == null) ? "" : req.passParamsExcept(names);
    }

    /*---------------------------- files, locks, DICOM ----------------------------*/

    /** Whole file (UTF-8), or null if missing or unreadable. */
    public static String readTextFile(String fileName) {
        try {
            // Reads the whole file into memory; any failure, including an invalid path, gives
            // null.
            return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the content as UTF-8; null content deletes the file. */
    public static void writeTextFile(String fileName, String content) {
        writeTextFile(fileName, content, StandardCharsets.UTF_8);
    }

    public static void writeTextFileISO(String fileName, String content) {
        writeTextFile(fileName, content, StandardCharsets.ISO_8859_1);
    }

    private static void writeTextFile(String fileName, String content, Charset cs) {
        try {
            Path path = Paths.get(fileName);
            if (content == null) {
                Files.deleteIfExists(path);
                return;
            }
            if (path.getParent() != null) {
                // Missing parent directories are created first; every error is only logged, so
                // callers cannot tell that the write failed.
                Files.createDirectories(path.getParent());
            }
            // Files.write with no options truncates an existing file.
            Files.write(path, content.getBytes(cs));
        } catch (Exception e) {
            ERRORLOG("Helper.writeTextFile", fileName + ": " + e);
        }
    }

    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** False if either file is missing. */
    public static boolean filesAreIdentical(File a, File b) throws IOException {
        // Both must be regular files; Files.mismatch returns -1 only when size and every byte
        // match.
        return a.isFile() && b.isFile() && Files.mismatch(a.toPath(), b.toPath()) == -1;
    }

    /** Rename, falling back to a move (copy and delete) across file systems. */
    public static boolean renameTo(File from, File to) {
        if (from.renameTo(to)) {
            return true;
        }
        try {
            // File.renameTo fails across file systems; Files.move can then copy and delete,
            // replacing an existing target. Failures are logged at debug level only.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            DEBUG("Helper.renameTo", from + " -> " + to + ": " + e);
            return false;
        }
    }

    public static boolean isLink(String path) {
        // Checks the link itself without following it.
        return path != null && Files.isSymbolicLink(Paths.get(path));
    }

    /** rm -rf; symbolic links are removed, not followed. */
    public static void removeDirectoryRecursively(String dir) {
        removeDirectoryRecursively(dir, false);
    }

    /** contentOnly: empty the directory but keep it. */
    public static void removeDirectoryRecursively(String dir, boolean contentOnly) {
        if (dir != null) {
            // self is !contentOnly, so with contentOnly the top directory survives and only its
            // entries are removed.
            removeRecursively(new File(dir), !contentOnly);
        }
    }

    private static void removeRecursively(File f, boolean self) {
        // A symbolic link to a directory is not descended; only the link is deleted. listFiles
        // returns null on I/O errors, and then the children are skipped.
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    removeRecursively(child, true);
                }
            }
        }
        if (self) {
            // A failed delete is ignored, so leftovers are possible without any report.
            f.delete();
        }
    }

    public static void createLockFile(String lockFile) throws InterruptedException {
        // The result is dropped: with wait set, this returns only after the lock is created, or
        // silently after an IOException.
        createLockFile(lockFile, true);
    }

    /** Creates the lock file; if it exists, waits for it (wait) or returns false. */
    public static boolean createLockFile(String lockFile, boolean wait) throws InterruptedException {
        File f = new File(lockFile);
        while (true) {
            try {
                // createNewFile checks and creates in one atomic step, so while the file exists
                // only one caller gets true.
                if (f.createNewFile()) {
                    return true;
                }
            } catch (IOException e) {
                ERRORLOG("Helper.createLockFile", lockFile + ": " + e);
                return false;
            }
            if (!wait) {
                return false;
            }
            // Polls every 200 ms with no time limit; an interrupt ends the wait by throwing
            // InterruptedException from sleep.
            Thread.sleep(200);
        }
    }

    public static void removeLockFile(String lockFile) {
        // Deleting a missing file just returns false, which is ignored.
        new File(lockFile).delete();
    }

    private static DicomTag parseTag(String tag) {
        if (tag == null) {
            return null;
        }
        DicomTag t = new DicomTag();
        String s = tag.trim();
        // "gggg,eeee" is wrapped as "(gggg,eeee)" unless it already starts with '(', and a
        // negative result from read means the text did not parse.
        return (t.read(s.startsWith("(") ? s : "(" + s + ")") < 0) ? null : t;
    }

    /** Value of tag "gggg,eeee" in the DICOM file, or null. */
    public static String readTagValueFromFile(String dicomFile, String tag) {
        DicomTag t = parseTag(tag);
        return (t == null) ? null : StudyToolbox.getDICOMTag(dicomFile, t);
    }

    /**
     * Current value of field colid of a study: read from the study's SR, PbR
     * or other objects; if none holds it, from the study table.
     */
    public static String readValueFromDicom(String studyUID, String colid) throws SQLException {
        // First the field definition: the lowest-ID FIELDSTBL row for colid gives the DICOM tag
        // and the study-table column.
        Connection con = IMEnv.getDB();
        String tag = null;
        String dbName = null;
        try (PreparedStatement ps = con.prepareStatement("SELECT DICOMTAG,DBNAME FROM "
                 + IMEnv.getEnv("FIELDSTBL") + " WHERE COLID=? ORDER BY ID")) {
            ps.setString(1, colid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    tag = rs.getString("DICOMTAG");
                    dbName = rs.getString("DBNAME");
                }
            }
        }
        if (dbName == null) {
            // An unknown colid throws; a null or unparsable tag skips the files and goes straight
            // to the study table.
            throw new SQLException("Unknown field " + colid);
        }
        DicomTag t = parseTag(tag);
        if (t != null) {
            List<String> files = new ArrayList<String>();
            try (PreparedStatement ps = con.prepareStatement("SELECT FNAME FROM "
                     + IMEnv.getEnv("OBJECTTBL") + " WHERE STYIUID=?")) {
                ps.setString(1, studyUID);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        files.add(rs.getString("FNAME"));
                    }
                }
            }
            // The sort is stable: SR files first, then PbR, then the rest, each group in the order
            // the database returned them.
            files.sort(Comparator.comparingInt(f -> f.startsWith("SR") ? 0 : f.startsWith("PbR") ? 1 : 2));
            // The study directory is only looked up when there are files to read.
            String dir = files.isEmpty() ? null : StudyToolbox.getStudyDir(studyUID);
            for (String f : files) {
                String value = StudyToolbox.getDICOMTag(dir + "/" + f, t);
                // The first file that holds the tag decides the value.
                if (value != null) {
                    return value;
                }
            }
        }
        // dbName comes from FIELDSTBL and is used as a column name; a study without a row gives
        // null.
        try (PreparedStatement ps = con.prepareStatement("SELECT " + dbName + " FROM "
                 + IMEnv.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
            ps.setString(1, studyUID);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /*---------------------------- processes and tasks ----------------------------*/

    private static RunCommandResult execute(String[] cmd, String[] env) throws IOException, InterruptedException {
        // env null makes the child inherit this process's environment.
        final Process p = Runtime.getRuntime().exec(cmd, env);
        // Closing stdin gives the child end-of-file at once, so a command that reads input does
        // not block.
        p.getOutputStream().close();
        final byte[][] err = { new byte[0] };
        // stderr is drained on its own thread while this thread reads stdout; reading them one
        // after the other could deadlock once the child fills the unread pipe.
        Thread errReader = new Thread(() -> {
            try {
                err[0] = p.getErrorStream().readAllBytes();
            } catch (IOException e) {
                // process gone
            }
        }, "Helper.runCommand stderr");
        // Daemon, so a child that never closes stderr cannot keep the JVM alive.
        errReader.setDaemon(true);
        errReader.start();
        try {
            // Decoded with the platform default charset.
            String out = new String(p.getInputStream().readAllBytes());
            int exitCode = p.waitFor();
            // join ensures err[0] holds the complete stderr, and makes the write visible to this
            // thread, before it is read.
            errReader.join();
            // Only one trailing line break is removed: "x\r\n" becomes "x", but "a\n\n" becomes
            // "a\n".
            if (out.endsWith("\n")) {
                out = out.substring(0, out.length() - (out.endsWith("\r\n") ? 2 : 1));
            }
            return new RunCommandResult(exitCode, out, new String(err[0]));
        } catch (InterruptedException e) {
            // On interrupt the child is killed before the exception propagates.
            p.destroy();
            throw e;
        }
    }

    private static void commandFailed(String[] cmd, Exception e) {
        if (e instanceof InterruptedException) {
            // The caller swallows the exception, so the interrupt flag is set again for code
            // further up the stack.
            Thread.currentThread().interrupt();
        }
        ERRORLOG("Helper.runCommand", Arrays.toString(cmd) + ": " + e);
    }

    /** Runs the command line with /bin/sh. */
    public static String runCommand(String cmdLine) {
        // Running through sh -c allows pipes, redirections and quoting in cmdLine.
        return runCommand(new String[] { "/bin/sh", "-c", cmdLine }, null);
    }

    public static String runCommand(String[] cmd) {
        return runCommand(cmd, null);
    }

    /** Runs and waits; env null = inherited. Returns stdout, or null if the command could not be run. */
    public static String runCommand(String[] cmd, String[] env) {
        try {
            // stdout is returned whatever the exit code; null only means execution itself threw.
            return execute(cmd, env).getOutput();
        } catch (Exception e) {
            commandFailed(cmd, e);
            return null;
        }
    }

    public static RunCommandResult runCommandEx(String[] cmd) {
        return runCommandEx(cmd, null);
    }

    /** Runs and waits; env null = inherited. Exit code -1 if the command could not be run. */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env) {
        try {
            return execute(cmd, env);
        } catch (Exception e) {
            commandFailed(cmd, e);
            // -1 with the exception text standing in as stderr lets callers treat every outcome as
            // a result.
            return new RunCommandResult(-1, "", e.toString());
        }
    }

    /** Queues a shell command line ("sh" task). */
    public static void startTask(String command, String priority, String queueDir) {
        startTask(command, priority, "sh", queueDir);
    }

    /** Writes $TMP/priority.yyyyMMddHHmmss.counter.type and moves it into the queue directory. */
    public static void startTask(String command, String priority, String type, String queueDir) {
        // With priority "5", counter 42 and type "sh", the name is "5.", a 14-digit timestamp,
        // ".42.sh"; the counter keeps names distinct within one second.
        String name = priority + "." + longToDateTime(System.currentTimeMillis()) + "." + getCounter() + "." + type;
        File tmp = new File(IMEnv.getEnv("TMP") + "/" + name);
        // The file is written completely in TMP and then renamed in, so queue readers never see a
        // partial task; a null command writes nothing and the rename fails.
        writeTextFile(tmp.getPath(), command);
        // File.renameTo fails if TMP and the queue are on different file systems; the temp file is
        // then deleted and the command logged.
        if (!tmp.renameTo(new File(queueDir + "/" + name))) {
            ERRORLOG("Helper.startTask", "could not queue " + name + " into " + queueDir + ": " + command);
            tmp.delete();
        }
    }

    /*---------------------------- misc ----------------------------*/

    /** Sorts in place, ignoring case, and returns the array. */
    public static <T> T[] sortCaseInSensitive(T[] a) {
        if (a != null) {
            // String.valueOf lets non-String and null elements sort by their text; a null element
            // compares as "null".
            Arrays.sort(a, (x, y) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(x), String.valueOf(y)));
        }
        return a;
    }

    /** Whitespace separated tokens of newText not in oldText, joined by spaces ("" if none). */
    public static String diffStrings(String newText, String oldText) {
        Set<String> old = new HashSet<String>();
        if (oldText != null) {
            // Old tokens split on whitespace runs; blank oldText adds only "", which no token from
            // StringTokenizer can equal.
            Collections.addAll(old, oldText.trim().split("\\s+"));
        }
        StringBuilder sb = new StringBuilder();
        StringTokenizer st = new StringTokenizer(newText == null ? "" : newText);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!old.contains(token)) {
                // Order and duplicates of newText are kept: new "a b c a" against old "b" gives "a
                // c a".
                sb.append(sb.length() > 0 ? " " : "").append(token);
            }
        }
        return sb.toString();
    }

    /** USERNAME of the user id in ACCESSTBL, or null. */
    public static String getUserName(String userId) {
        if (userId == null) {
            return null;
        }
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT USERNAME FROM "
                 + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?")) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("USERNAME") : null;
            }
        } catch (SQLException e) {
            // Database errors are logged and reported as a missing user.
            ERRORLOG("Helper.getUserName", throwable2String(e));
            return null;
        }
    }

    /**
     * Next number of the sequence kept per colid in table SchedulerGeneratedNumbers
     * (COLID, LASTNUMBER); the first number is seed, never less than seed.
     */
    public static int handleGeneratedNumber(String colid, int seed) {
        String table = "SchedulerGeneratedNumbers";
        try {
            Connection con = IMEnv.getDB();
            // Up to two rounds: update an existing row; if none exists, insert the seed; if that
            // insert collides with a concurrent one, the second round's update takes the next
            // number.
            for (int attempt = 0; attempt < 2; attempt++) {
                // LAST_INSERT_ID(expr) hands the new value back with this very statement
                try (PreparedStatement ps = con.prepareStatement("UPDATE " + table
                         + " SET LASTNUMBER=LAST_INSERT_ID(GREATEST(LASTNUMBER+1,?)) WHERE COLID=?",
                         Statement.RETURN_GENERATED_KEYS)) {
                    ps.setInt(1, seed);
                    ps.setString(2, colid);
                    if (ps.executeUpdate() > 0) {
                        // The generated-keys result carries the value just set by LAST_INSERT_ID.
                        try (ResultSet rs = ps.getGeneratedKeys()) {
                            if (rs.next()) {
                                return rs.getInt(1);
                            }
                        }
                        throw new SQLException("No number returned for " + colid);
                    }
                }
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table
                         + " (COLID,LASTNUMBER) VALUES (?,?)")) {
                    ps.setString(1, colid);
                    ps.setInt(2, seed);
                    ps.executeUpdate();
                    // The first number of a new colid is the seed itself.
                    return seed;
                } catch (SQLException e) {
                    if (e.getErrorCode() != 1062) { // not "created meanwhile"
                        throw e;
                    }
                }
            }
            // Reached only if both rounds failed, by updating no row and each losing the insert.
            throw new SQLException("Could not generate a number for " + colid);
        } catch (SQLException e) {
            ERRORLOG("Helper.handleGeneratedNumber", throwable2String(e));
            // Logged here, then rethrown unchecked, so callers never receive a made-up number.
            throw new IllegalStateException("Could not generate a number for " + colid, e);
        }
    }
}
