/*
 * Gathers the program's shared text machinery: constant tokens and precompiled regex patterns,
 * localized phrase lookup, locale-aware number formatting, and helpers that assemble strings such
 * as CLI commands, CSV rows, HTML snippets and stack traces. All state is static. The first init
 * call fixes the locale, loads the main and fallback ResourceBundles and builds the two
 * NumberFormats. Lookups (slu, lbl, li, sluPlus and the PhraseKey classes) all end in getString,
 * which calls init lazily and tries a prefix-routed extra bundle, then the main bundle, then the
 * en_US fallback, and finally returns the key itself. Number formatting methods do not call init,
 * so they rely on it having run first. cat_cli hands each argument to esc, which decides quoting
 * and doubles single quotes.
 */
package candela.lfresource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ServiceConfigurationError;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static. The private instance exists so loadFirstMessageBundle can reach a class
 * loader through getClass(), and its presence is the flag init checks.
 */
public class PhraseBank {

    public static final char q = '\'';

    public static final char dq = '"';
    public static final char c = ',';
    public final static String Q = "'";

    public final static String Q2 = "''";

    public final static String DEFAULT_LANG = "en";

    public final static String DEFAULT_COUNTRY = "US";




    /**
     * Largest value an unsigned 16-bit integer can hold.
     */
    public static final int USHORT_MAX = 65535;

    public static final String ALL = "ALL";

    public static final String ArrowToken = " <=> ";

    public static final String AUTO = "AUTO";

    public static final String empty_s = "";

    public static final String BLANK = "BLANK";

    public static final String BLANK_v = "[BLANK]";

    public static final String CLIENT = "client";

    public static final String custom = "custom";
    public static final String CUSTOM_v = "<custom>";

    public static final String CUSTOM = "CUSTOM";
    public static final String decreasing = "decreasing";
    public static final String Default = "Default";
    public static final String DEFAULT = "DEFAULT";

    public static final String DELETED = "DELETED";

    public static final String Disable = "Disable";

    public static final String DISABLED = "disabled";

    public static final String DONE = "Done";
    public static final char qq = '"';

    public static final String QQ = "\"";

    public final static String QQQ = "\"\"\"";

    public final static String S4 = "    ";

    public final static String S8 = "        ";

    public final static String S12 = "            ";
    public final static String S16 = "                ";
    public final static String S20 = "                    ";
    public final static String S24 = "                        ";

    public final static String EDQ = "\"\"";

    public static final String Enable = "Enable";

    public static final String ENABLED = "enabled";

    public static final String FALSE = "false";

    public static final String FILENAME = "filename";

    public static final String BROADCAST_FF = "FF:FF:FF:FF:FF:FF";

    public static final String HTML = "<html>";

    public static final String _HTML = "</html>";

    public static final String HEAD = "<head>";

    public static final String _HEAD = "</head>";

    public static final String BODY = "<body>";

    public static final String _BODY = "</body>";

    public static final String BR = "<br>";

    public static final String PRE = "<pre>";

    public static final String _PRE = "</pre>";
    public static final String TT = "<tt>";

    public static final String _TT = "</tt>";
    public static final String ELIPSIS = " ... ";

    public static final String DEV_NULL = "/dev/null";
    public static final String NUL = "NUL";
    public static final String Comma_ = ", ";

    public static final String TABLE = "<table>";

    public static final String _TABLE = "</table>";

    public static final String _TD = "</td>";

    public static final String TD_TD = "</td><td>";
    public static final String TD = "<td>";

    public static final String N_A = "N/A";

    public static final String TR = "<tr>";
    public static final String _TR = "</tr>";

    public static final String increasing = "increasing";

    public static final String localhost_ip4 = "127.0.0.1";


    public static final int LANforge_Port = 4002;

    public static final String ms = "ms";

    public static final String NONE = "NONE";

    public static final String NULL = "null";

    public static final String ONE = "1";

    public static final String ones = "ones";

    public static final String off = "off";

    public static final String OFF = "off";
    public static final String OFF_u = "OFF";

    public static final String ON = "on";

    public static final String on = "on";
    public static final String ON_u = "ON";

    public static final String OS_DEFAULT = "OS Default";

    public static final String RANDOM = "RANDOM";

    public static final String random = "random";

    public static final String random_fixed = "random_fixed";

    public static final String space_s = " ";
    public static final String STAR = "*";

    /**
     * Written as a UTF-16 surrogate pair, so this is a single code point but length() returns 2.
     */
    public static final String TRASH = "\uD83D\uDDD1";

    public static final String TRUE = "true";

    public static final String UNKNOWN = "unknown";

    public static final String UNSET = "unset";

    public static final String UNASSIGNED_IPv4 = "0.0.0.0";

    public static final String double_quote = "\"";

    public static final String single_quote = "'";

    public static final String slash_s = "/";
    public static final String hack_s = "\\";
    public static final String hackhack_s = "\\\\";
    public static final String FIRST = "1";
    public static final String ENCSPC = "%20";
    public static final String NL = "\n";
    public static final String CRLF = "\r\n";
    public static final String tab = "\t";
    /**
     * Read from the JVM's line.separator property when the class loads, so it is "\r\n" on Windows
     * and "\n" elsewhere, whereas NL and CRLF are fixed.
     */
    public static final String SEP = System.getProperty("line.separator");
    public static final String PERIOD = ".";
    public static final String COLON = ":";
    public static final String DCOLON = "::";
    public static final String UnspecifiedIPv6 = "::/128";
    public static final String SEMI = ";";
    public static final String COMMA = ",";
    public static final String POUND = "#";
    public static final String LEFT_CURLY = "{";
    public static final String yes = "yes";
    public static final String YES = "YES";
    public static final String no = "no";
    public static final String NO = "NO";
    public static final String na = "na";
    public static final String NA = "NA";
    public static final String NA_ = "NA ";

    public static final String XDISP_0 = ":0.0";
    public static final String XDISP_ANYIP = "0.0.0.0:0.0";
    public static final String XDISP_LOCAL = "127.0.0.1:0.0";

    public static final String ZERO = "0";

    public static final String zeros = "zeros";

    public static final String html_pause = "<b>||</b>";

    public static final String html_play = "&#x25BA";
    public static final String html_close = "&#x2716";
    public static final String html_lt = "&amp;lt;";

    public static final String xml_qq = "&#34;";
    public static final String xml_amp = "&#38;";
    public static final String xml_q = "&#39;";
    public static final String xml_q2 = "&#39;&#39;";

    public static final String xml_semi = "&#59;";

    public static final String xml_lt = "&#60;";
    public static final String xml_gt = "&#62;";

    public static final String html_left = "&#8592;";
    public static final String html_up = "&#8593;";
    public static final String html_right = "&#8594;";
    public static final String html_down = "&#8595;";

    public static final String html_nw = "&#8598;";
    public static final String html_ne = "&#8599;";
    public static final String html_se = "&#8600;";
    public static final String html_sw = "&#8601;";

    /**
     * Alias that neuterTags substitutes for every '<'.
     */
    public static final String xml_safe_lt = xml_lt;

    /**
     * A zero-length array has no elements to change, so this one instance can be shared by every
     * caller that needs an empty result.
     */
    public static final String[] EmptySet = new String[0];

    /**
     * Matches runs of literal spaces only; RegSpacePat below also matches tabs, newlines and other
     * whitespace, and is the one cat_csv_each uses to decide on quoting.
     */
    public static final Pattern SpacePat = Pattern.compile("[ ]+");
    public static final Pattern RegSpacePat = Pattern.compile("\\s+");

    /**
     * Splits on "\n" or "\r\n" but leaves a lone "\r" in the text; BrokenEolPat also treats a lone
     * "\r" as a break. MULTILINE only changes ^ and $, which neither pattern uses.
     */
    public static final Pattern EolPat = Pattern.compile("\\r?\\n", Pattern.MULTILINE);


    public static final Pattern BrokenEolPat = Pattern.compile("\\r?\\n|\\r", Pattern.MULTILINE);

    /**
     * Matches a carriage return together with everything after it up to, but not including, the
     * next "\n".
     */
    public static final Pattern CarriageReturnPat = Pattern.compile("\\r[^\\n]*", Pattern.MULTILINE);

    public static final Pattern PeriodPat = Pattern.compile("[.]");

    /**
     * These delimiter patterns also consume the whitespace around the delimiter, so splitting "a ,
     * b" with CommaPat yields "a" and "b"; whitespace at the very start or end of the whole string
     * is not removed.
     */
    public static final Pattern ColonPat = Pattern.compile("\\s*:\\s*");

    public static final Pattern CommaPat = Pattern.compile("\\s*,\\s*");

    public static final Pattern EqualsPat = Pattern.compile("\\s*=\\s*");

    public static final Pattern SemiPat = Pattern.compile("\\s*;\\s*");

    public static final Pattern DquotPat = Pattern.compile("[\"]");
    public static final Pattern FSPat = Pattern.compile("/");

    /**
     * Matches an opening or closing tag whose name starts with a letter, up to the next '>'; "<!--
     * x -->" does not match because '!' is not a letter.
     */
    public static final Pattern HtmlTagsPat = Pattern.compile("</?[A-Za-z]+[^>]*>");
    public static final Pattern HeadBodyTagsPat = Pattern.compile("</?(head|body|html)>");

    /**
     * The lazy quantifier stops at the nearest ';', so "&lt;&gt;" gives two matches rather than
     * one.
     */
    public static final Pattern UrlEncPat = Pattern.compile("&.+?;");

    public static final Pattern NumTripletsPat = Pattern.compile("(\\d{3})");

    /**
     * The first group is greedy and the gap is lazy, so with find() on "10 to 200" the groups are
     * "10" and "200"; on "12" the first group backs off to "1" so the second can take "2".
     */
    public static final Pattern RangePat = Pattern.compile("(\\d{1,}).*?(\\d{1,})");
    public static final Pattern DigitsPat = Pattern.compile("^[0-9]+$");

    public static final Pattern TabPat = Pattern.compile("\\s*\\t\\s*");

    /**
     * Every part is optional, so find() always succeeds at position 0, possibly with an empty
     * match.
     */
    public static final Pattern CommentPat = Pattern.compile("^\\s*#*");

    /**
     * Accepts optional leading spaces before NONE, BLANK, or the bracketed BLANK_v form.
     */
    public final static Pattern Pat_Blank_None = Pattern.compile("[ ]*(NONE|BLANK|\\x5BBLANK\\x5D)");

    public final static Pattern HtmlLtPat = Pattern.compile("<");
    public final static Pattern OnlyCommaPat = Pattern.compile(",");
    /**
     * Splits a lowercase name from trailing digits, e.g. "wlan0" gives groups "wlan" and "0";
     * uppercase letters or a digit first make it fail.
     */
    public final static Pattern LeadingCharPat = Pattern.compile("^([a-z]+)(\\d+)");
    /**
     * Any run of commas, colons, semicolons, spaces, tabs, CRs or LFs counts as one separator, so
     * "a, b;;c" splits into three items.
     */
    public final static Pattern SeriesSepPat = Pattern.compile("[,:; \\r\\n\\t]+");
    public final static Pattern AposPat = Pattern.compile("'");
    public final static Pattern DoubleAposPat = Pattern.compile("''");

    public final static Pattern NonWordPat = Pattern.compile("\\W+"); //equiv of [^A-Za-z0-9_]

    public final static Pattern SlashPat = Pattern.compile("[/]");

    public final static Pattern SlashColonPat = Pattern.compile("[/:]");

    /**
     * Matches each character outside letters, digits, underscore, period and hyphen; replacing
     * matches yields a portable file name.
     */
    public final static Pattern UnSafeFileNamePat = Pattern.compile("[^0-9A-Za-z_.-]");
    public final static Pattern UnSafeProfileCharsPat = Pattern.compile("[^0-9A-Za-z-_#:@+]");

    /**
     * One or more underscores act as a single separator for snakeToCamel, so "a__b" splits into
     * two hunks, not three.
     */
    public final static Pattern UnderPat = Pattern.compile("[_]+");



    /**
     * Assigned before the bundle load in init, so if that load throws, later init calls do not
     * retry.
     */
    private static PhraseBank _instance;

    /**
     * Set only by loadFirstMessageBundle: the current locale before the bundle search, the
     * fallback locale and bundle after a bundle has been found.
     */
    protected static Locale _fallback_locale;
    protected static ResourceBundle _fallback_messages;
    protected static Locale _current_locale;
    protected static ResourceBundle _messages;
    /**
     * Prefixes in the order they were registered; getString scans this list and uses the bundle
     * mapped to the first prefix the key starts with.
     */
    protected static StrList _prefixes = new StrList();
    protected static HashMap<String, ResourceBundle> _extra_bundles = new HashMap<String, ResourceBundle>(5);

    /**
     * Both stay null until init has run, because only loadFirstMessageBundle assigns them.
     */
    public static NumberFormat commaNumberFormat;
    public static NumberFormat normalNumberFormat;

    /**
     * Chooses which of the two formats getNumberFormat returns, and through it every toString and
     * toStringNum call.
     */
    public static boolean useCommaFormat = true;

    /**
     * Does not call init itself; before init the current locale is null and this throws.
     */
    public static Locale getLocale() {
        if (_current_locale == null)
                throw new RuntimeException("Out of order Initialization.");
        return _current_locale;
    }

    public static Locale getFallbackLocale() {
        if (_fallback_locale == null)
                throw new RuntimeException("Out of order Initialization.");
        return _fallback_locale;
    }








    /**
     * Starts with room for 128 chars and grows as needed; each call returns a new builder.
     */
    public static StringBuilder smBuf() {
        return new StringBuilder(128);
    }






    /**
     * A blank haystack counts as containing a blank needle and nothing else; otherwise both sides
     * are lower-cased before the substring test.
     */
    public static boolean haslo(String haystack, String needle) {
        if (not(haystack))
                return not(needle);
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    /**
     * Returns on the first needle found; an empty needle list yields false.
     */
    public static boolean haslo(String haystack, String... needles) {
        for (String needle : needles) {
            if (PhraseBank.haslo(haystack, needle))
                    return true;
        }
        return false;
    }

    /**
     * Like haslo but requires whole-string equality ignoring case; a blank haystack matches only a
     * blank needle.
     */
    public static boolean islo(String haystack, String needle) {
        if (not(haystack))
                return not(needle);
        return haystack.equalsIgnoreCase(needle);
    }

    public static boolean islo(String haystack, String... needles) {
        for (String needle : needles) {
            if (PhraseBank.islo(haystack, needle))
                    return true;
        }
        return false;
    }

    /**
     * Whitespace-only text counts as absent, so is("  ") is false and not("  ") is true.
     */
    public static boolean is(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean is(StringBuilder s) {
        return s != null && !s.toString().trim().isEmpty();
    }

    public static boolean is(StringBuffer s) {
        return s != null && !s.toString().trim().isEmpty();
    }

    public static boolean not(StringBuilder s) {
        return s == null || s.length() == 0 || s.toString().trim().isEmpty();
    }

    public static boolean not(StringBuffer s) {
        return s == null || s.length() == 0 || s.toString().trim().isEmpty();
    }

    public static boolean not(SplitList l) {
        return l == null || l.isEmpty() || l.isBlank();
    }

    public static boolean not(StrList l) {
        return l == null || l.isEmpty();
    }

    public static boolean not(String s) {
        return s == null || s.trim().isEmpty();
    }




    /**
     * Null or blank gives ""; otherwise "  Eth1 " becomes "eth1".
     */
    public static String lotrim(String s) {
        return not(s) ? "" : s.trim().toLowerCase();
    }

    /**
     * The extra arguments are appended through cat, so orBlank("a", 1, "b") gives "a1b", while a
     * null s gives "" no matter what follows.
     */
    public static String orBlank(String s, Object... conditionals) {
        if (s == null)
                return empty_s;
        return cat(s, conditionals);
    }

    /**
     * Uses the object's toString, so a null reference and a null string both become "".
     */
    public static String trim(Object o) {
        if (o == null)
                return empty_s;
        else
            return trim(o.toString());
    }

    public static String trim(String s) {
        if (s == null)
                return empty_s;
        else
            return s.trim();
    }

    public static void init() {
        PhraseBank.init(DEFAULT_LANG, DEFAULT_COUNTRY);
    }

    /**
     * Only the first call has any effect; a later call with another language or country is ignored
     * because _instance is already set.
     */
    public static void init(String language, String country) {
        if (_instance == null) {
            _instance = new PhraseBank();
            _instance.loadFirstMessageBundle(language, country);
        }
    }

    public static String slu(String key) {
        return PhraseBank.getString(key);
    }

    /**
     * Uses String.format, so the bundle text must use % placeholders; sluPlus expects
     * MessageFormat's {0} style instead.
     */
    public static String sluFormat(String key, Object... more_strings) {
        return String.format(slu(key), more_strings);
    }

    /**
     * Forces a trailing colon: a phrase "Name" gives "Name:", and "Name:" is left as is.
     */
    public static String lbl(String key) {
        return sluSuffix(key, ":", true);
    }

    /**
     * Removes a trailing colon: "Name:" gives "Name", and "Name" is left as is.
     */
    public static String li(String key) {
        return sluSuffix(key, ":", false);
    }

    /**
     * "NA" passes through bare, while anything else is wrapped by sq.
     */
    public static String sqna(String unescaped) {
        if ("NA".equals(unescaped))
                return unescaped;
        return sq(unescaped);
    }

    /**
     * Wraps in single quotes without escaping, so "it's" becomes "'it's'"; esc is the escaping
     * path.
     */
    public static String sq(String txt) {
        final StringBuilder b = smBuf();
        q(Q, txt, b);
        return b.toString();
    }

    /**
     * Items are joined with no separator and each goes through String.valueOf, so cat_qq("a", 1,
     * null) gives "\"a1null\"".
     */
    public static void cat_q(StringBuilder builder, final char quot, Object... items) {
        builder.append(quot);
        for (Object item : items) {
            cat(builder, String.valueOf(item));
        }
        builder.append(quot);
    }

    /**
     * An item is double-quoted when it contains whitespace or a comma, with embedded double quotes
     * doubled; every item, the last included, is followed by a comma. Items "a b" and 5 give "\"a
     * b\",5,".
     */
    public static void cat_csv_each(StringBuilder builder, Object... items) {
        for (Object item : items) {
            String str;
            if (item instanceof String) {
                str = (String) item;
            } else {
                str = String.valueOf(item);
            }
            Matcher matcher = RegSpacePat.matcher(str);
            if (matcher.find() || str.contains(",")) {
                PhraseBank.cat(builder, QQ, str.replace(QQ, QQ + QQ), QQ, ",");
            } else {
                PhraseBank.cat(builder, str, ",");
            }
        }
    }

    /**
     * The trailing comma is dropped by deleting the builder's last character unconditionally, so
     * at least one item must have been written; the row then ends with "\n".
     */
    public static void cat_csv_line(StringBuilder builder, Object... items) {
        cat_csv_each(builder, items);
        builder.deleteCharAt(builder.length() - 1);
        PhraseBank.cat(builder, PhraseBank.NL);
    }

    public static String cat_qq(Object... items) {
        final StringBuilder b = PhraseBank.smBuf();
        cat_q(b, dq, items);
        return b.toString();
    }

    public static void cat_qq(StringBuilder builder, Object... items) {
        cat_q(builder, dq, items);
    }

    public static String cat_sq(Object... items) {
        final StringBuilder b = PhraseBank.smBuf();
        cat_q(b, q, items);
        return b.toString();
    }





    public static void q(String quot, String txt, StringBuilder b) {
        b.append(quot).append(txt).append(quot);
    }

    /**
     * Performs the lookup twice and adds or removes a single trailing character, which matches the
     * one-character ":" that lbl and li pass.
     */
    public static String sluSuffix(String key, String suffix, boolean desired) {
        final StringBuilder b = smBuf();
        b.append(getString(key).trim());
        if (getString(key).trim().endsWith(suffix)) {
            if (!desired)
                b.setLength(b.length() - 1);
        } else {
            if (desired)
                b.append(suffix);
        }
        return b.toString();
    }

    /**
     * The summed argument lengths only size the builder. Text containing "{0}" goes through
     * MessageFormat, so "Saved {0} items" with "3" gives "Saved 3 items"; a format error is
     * printed and the raw text is followed by the comma-joined arguments. Text without "{0}"
     * simply has every argument appended in order.
     */
    public static String sluPlus(String key, String... fingers) {
        int len = 0;
        for (String finger : fingers) {
            len += PhraseBank.orBlank(finger).length();
        }
        String lookup = slu(key);
        final StringBuilder builder = new StringBuilder(len + lookup.length());
        if (lookup.contains("{0}")) {
            try {
                builder.append(MessageFormat.format(lookup, (Object[]) fingers));
            } catch (IllegalArgumentException iae) {
                String glop = Stdlib.join(", ", fingers);
                System.out.format("lookup: %s [%s] mismatched arguments: {%s}", key, lookup, glop);
                PhraseBank.cat(builder, lookup, glop);
            }
        } else {
            builder.append(lookup);
            for (String finger : fingers)
                builder.append(finger);
        }
        return builder.toString();
    }

    /**
     * Turns numbers and other objects into their string forms before building the phrase.
     */
    public static String sluPlus(String key, Object... fingers) {
        final StrList things = new StrList();
        for (Object thing : fingers) {
            if (thing instanceof Number) {
                things.add(String.valueOf(thing));
            } else if (thing instanceof String) {
                things.add((String) thing);
            } else {
                things.add(thing.toString());
            }
        }
        return sluPlus(key, things.toArray());
    }




    @SuppressWarnings("serial")
    public static class SettingsMap extends HashMap<SettingsKey, String> {
    }

    public interface SettingsKey {
        public PhraseKey getValidChoicesKey();
    }

    /**
     * Each implementation below reads these four operations differently: a plain cached bundle
     * entry, an exception description, or an error message with a detail suffix.
     */
    public interface PhraseKey {
        public String getKey();

        public void setValue(String s);

        public String lookup();

        public String append(String arg);
    }

    /**
     * Caches the text on first lookup, so a bundle registered later through loadAnotherBundle is
     * not seen; setValue replaces the cached text outright.
     */
    public static class MessageKey implements PhraseKey {
        String _key;
        String _expansion;

        public MessageKey(String key_str) {
            this._key = key_str;
        }

        @Override
        public void setValue(String s) {
            this._expansion = s;
        }

        @Override
        public String getKey() {
            return this._key;
        }

        @Override
        public String lookup() {
            if (this._expansion == null) {
                this._expansion = PhraseBank.getString(this._key);
            }
            return this._expansion;
        }

        @Override
        public String append(String arg) {
            return this.lookup() + arg;
        }
    }

    /**
     * Captures an exception's message and class name at construction; the key is fixed, and the
     * exception's own text is reached only through append.
     */
    public static class ExKey implements PhraseKey {
        String _exception_message;
        String _exception_classname;

        public ExKey(Exception ex) {
            this._exception_message = ex.getMessage();
            this._exception_classname = ex.getClass().getName();
        }

        @Override
        public String getKey() {
            return "lfconfig.txt.general.exkey";
        }

        @Override
        public void setValue(String s) {
            this._exception_message = s;
        }

        @Override
        public String lookup() {

            // Mutates the fields: a blank message becomes a placeholder, and the class name is cut
            // to its simple name, which stays stable if lookup is called again.
            if (PhraseBank.not(this._exception_message))
                this._exception_message = "<no message>";
            if (this._exception_classname == null)
                this._exception_classname = "<unknown exception>";
            else {
                // Keeps only the part after the last period, e.g. "java.io.IOException" becomes
                // "IOException".
                String[] p = PeriodPat.split(this._exception_classname);
                this._exception_classname = p[p.length - 1];
            }
            // The result is the bundle phrase followed by " (IOException) " with a trailing space;
            // the exception message is not part of it.
            String n = PhraseBank.getString("lfconfig.txt.err.unparsable");
            int cap = 10 + this._exception_classname.length() + n.length();
            StringBuilder b = new StringBuilder(cap);
            b.append(n).append(" (").append(this._exception_classname).append(") ");
            return b.toString();
        }

        @Override
        public String append(String arg) {
            // Joins the exception message, not the looked-up phrase, with the argument.
            return String.format("%s: %s", this._exception_message, arg);
        }
    }

    public static class ErrorKey implements PhraseKey {
        protected String _key;
        protected String _format_string;

        public ErrorKey(String key) {
            this._key = key;
        }

        @Override
        public String getKey() {
            return this._key;
        }

        @Override
        public void setValue(String s) {
            this._format_string = s;
        }

        @Override
        public String lookup() {
            // A null or blank key is returned as is instead of being looked up.
            return not(this._key) ? this._key : PhraseBank.getString(this._key);
        }

        @Override
        public String append(String error) {
            // The bundle text is fetched once and kept; calling setValue beforehand supplies the
            // text instead.
            if (this._format_string == null) {
                this._format_string = PhraseBank.getString(this._key);
            }

            // The result is "<phrase>: <error>", e.g. "Cannot open file: eth9"; the extra 10 chars
            // only size the builder.
            StringBuilder t = new StringBuilder(this._format_string.length() + error.length() + 10);
            return t.append(this._format_string).append(": ").append(error).toString();
        }

        @Override
        public String toString() {
            return this._key;
        }
    }

    private PhraseBank() {
    }

    private void loadFirstMessageBundle() {
        loadFirstMessageBundle(DEFAULT_LANG, DEFAULT_COUNTRY);
    }

    private void loadFirstMessageBundle(String language, String country) {
        // Blank or null arguments fall back to "en" and "US" separately, so ("fr", null) gives the
        // locale fr_US.
        final String my_language = is(language) ? language : DEFAULT_LANG;
        final String my_country = is(country) ? country : DEFAULT_COUNTRY;

        final String[] possible_paths = {
                "candela/lfresource/MessageBundle",
                "/candela/lfresource/MessageBundle",
                "MessageBundle",
                "/MessageBundle",
                "candela.lfresource.MessageBundle"
        };
        boolean loaded = false;
        // Set before the search, so getLocale works from here on, and the locale is shared by all
        // three loader attempts below.
        _current_locale = new Locale(my_language, my_country);
        // For each path in order, the default lookup is tried first, then this class's loader,
        // then the system loader; the first success breaks out of the loop.
        for (String pref : possible_paths) {
            Log.instance().dbg(String.format("Trying bundle loader for %s: %s_%s", pref, my_language, my_country));

            try {
                _messages = ResourceBundle.getBundle(pref, _current_locale);
                loaded = true;
                break;
            } catch (RuntimeException ex) {
                Log.instance().err(ex.getMessage());
            }
            try {
                Log.instance().wrn(String.format("Trying class loader for %s: %s_%s", pref, my_language, my_country));
                _messages = ResourceBundle.getBundle(pref, _current_locale, this.getClass().getClassLoader());
                loaded = true;
                break;
            } catch (RuntimeException ex) {
                Log.instance().err(ex.getMessage());
            }
            try {
                Log.instance().wrn(String.format("Trying class loader for %s: %s_%s", pref, my_language, my_country));
                _messages = ResourceBundle.getBundle(pref, _current_locale, ClassLoader.getSystemClassLoader());
                loaded = true;
                break;
            } catch (RuntimeException ex) {
                Log.instance().err(ex.getMessage());
            }
        }
        // ServiceConfigurationError extends Error, so callers catching only Exception will not
        // stop it.
        if (!loaded) {
            throw new ServiceConfigurationError("cannot find resource bundle:MessageBundle");
        }
        try {
            _fallback_locale = new Locale(DEFAULT_LANG, DEFAULT_COUNTRY);

            // Changes the JVM-wide default locale, which also affects String.format, sluFormat and
            // other locale-sensitive calls elsewhere.
            Locale.setDefault(_current_locale);
            // With grouping and at most three fraction digits, 1234.56789 prints as "1,234.568"
            // under en_US.
            commaNumberFormat = NumberFormat.getInstance(_current_locale);
            commaNumberFormat.setGroupingUsed(true);
            commaNumberFormat.setMaximumFractionDigits(3);

            // The same value prints as "1234.568" here because grouping is off.
            normalNumberFormat = NumberFormat.getInstance(_current_locale);
            normalNumberFormat.setGroupingUsed(false);
            normalNumberFormat.setMaximumFractionDigits(3);
            // The fallback is loaded from the first path only. If this throws, the trace is
            // printed and _fallback_messages stays null, so getString returns the bare key for any
            // entry the main bundle lacks.
            _fallback_messages = ResourceBundle.getBundle("candela/lfresource/MessageBundle", _fallback_locale);
        } catch (RuntimeException eee) {
            eee.printStackTrace();
        }
    }

    /**
     * @param prefix any keys starting with this prefix will be looked for in
     *               the bundle indicated by bundle_handle
     */
    public static void loadAnotherBundle(String bundle_handle, String prefix) throws NullPointerException, IllegalArgumentException, MissingResourceException {
        // Runs init first so both locales exist. The current locale is tried first and the
        // fallback locale second; a failure at the second step propagates. Registering the same
        // prefix twice adds it to the list again and replaces the mapped bundle.
        init();
        if (not(prefix)) {
            throw new IllegalArgumentException("Please specify prefix for extra resource bundle");
        }
        ResourceBundle bundle = null;

        try {
            bundle = ResourceBundle.getBundle(bundle_handle, _current_locale);
        } catch (MissingResourceException mre) {
            mre.printStackTrace();
        }
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(bundle_handle, _fallback_locale);
        }
        PhraseBank._prefixes.add(prefix);
        PhraseBank._extra_bundles.put(prefix, bundle);
    }

    /**
     * Only the key's getKey is used; any text set through setValue is ignored.
     */
    public static String getString(PhraseKey key) {
        return getString(key.getKey());
    }

    /**
     * Resolution order: the extra bundle for the first matching prefix, then the main bundle, then
     * the fallback bundle, and finally the key itself, so getString("no.such.key") returns
     * "no.such.key". With prefixes "a." then "a.b." registered, the key "a.b.c" is routed to the
     * "a." bundle.
     */
    public static String getString(String key) {
        PhraseBank.init();
        ResourceBundle bundle = null;
        for (String p : _prefixes) {
            if (key.startsWith(p)) {
                bundle = _extra_bundles.get(p);
                break;
            }
        }
        String found_string = null;
        if (bundle != null) {
            try {
                // A key missing from the routed extra bundle prints a trace and falls through to
                // the main bundle instead of failing.
                found_string = bundle.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (found_string == null) {
            try {
                found_string = _messages.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (found_string == null) {
            try {
                // A missing key, or a fallback bundle that never loaded, ends in the catch, which
                // returns the key so the caller still gets text to show.
                return _fallback_messages.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
                return key;
            }
        } else {
            return found_string;
        }
    }

    public static NumberFormat getNumberFormat() {
        if (PhraseBank.useCommaFormat) {
            return commaNumberFormat;
        } else {
            return normalNumberFormat;
        }
    }

    public static NumberFormat getNormalNumberFormat() {
        return normalNumberFormat;
    }

    public static NumberFormat getCommaNumberFormat() {
        return commaNumberFormat;
    }

    /**
     * Each overload passes both the raw value and its text from the current format to the result
     * object.
     */
    public static NumString toStringNum(int i) {
        return toStringNum((long) i);
    }

    public static NumStringD toStringNum(float i) {
        return toStringNum((double) i);
    }

    public static NumStringD toStringNum(float i, int precision) {
        return toStringNum((double) i, precision);
    }

    public static NumString toStringNum(long i) {
        return new NumString(i, getNumberFormat().format(i));
    }

    public static NumStringD toStringNum(double i) {
        return new NumStringD(i, getNumberFormat().format(i));
    }

    public static NumStringD toStringNum(double i, int precision) {
        // Zero skips the fixed precision and prints as "0" rather than, say, "0.00".
        if (0.0 == i) {
            return new NumStringD(i, getNumberFormat().format(i));
        }
        // Works on a clone so the shared format keeps its three-digit maximum; with precision 2
        // under en_US, 1234.5 gives "1,234.50".
        NumberFormat nf = (NumberFormat) getNumberFormat().clone();
        nf.setMaximumFractionDigits(precision);
        nf.setMinimumFractionDigits(precision);
        return new NumStringD(i, nf.format(i));
    }

    public static String toString(int i) {
        return PhraseBank.getNumberFormat().format(i);
    }

    public static String toString(Counter64 c) {
        return PhraseBank.toString(c.toInt64());
    }

    public static NumString toStringNum(Counter64 c) {
        return PhraseBank.toStringNum(c.toInt64());
    }

    public static String toString(long i) {
        return PhraseBank.getNumberFormat().format(i);
    }

    public static String toString(float i) {
        return toString((double) i);
    }

    /**
     * MIN_VALUE is the smallest positive double, which would print as "0" at three fraction
     * digits, so both extremes get names instead.
     */
    public static String toString(double i) {
        if (i == Double.MAX_VALUE)
                return "MAX_VALUE";
        if (i == Double.MIN_VALUE)
                return "MIN_VALUE";
        return PhraseBank.getNumberFormat().format(i);
    }

    public static String toStringNoComma(double i) {
        if (i == Double.MAX_VALUE)
                return "MAX_VALUE";
        if (i == Double.MIN_VALUE)
                return "MIN_VALUE";
        // The normal format has no grouping, so any comma left is the locale's decimal separator;
        // under de_DE, 1234.5 gives "1234,5" and then "1234.5".
        String rv = PhraseBank.getNormalNumberFormat().format(i);
        return rv.replace(",", ".");
    }

    public static String removeHtmlWrapper(String html) {
        // Tag detection ignores case; input with no "<html>" comes back unchanged and untrimmed.
        if (not(html) || !html.trim().toLowerCase().contains(HTML)) {
            return html;
        }

        String result = html.trim();
        if (result.toLowerCase().startsWith(HTML)) {
            result = result.substring(HTML.length());
        }
        if (result.toLowerCase().endsWith(_HTML)) {
            // HTML.length() + 1 equals the length of "</html>", so "<html>hi</html>" becomes
            // "hi</html>" and then "hi".
            result = result.substring(0, result.length() - HTML.length() - 1);
        }
        return result;
    }

    /**
     * Tags are removed and each entity becomes "__", so "<b>a&amp;b</b>" gives "a__b".
     */
    public static String htmlToWideToken(String html) {
        String result = HtmlTagsPat.matcher(html).replaceAll(PhraseBank.empty_s);

        result = UrlEncPat.matcher(result).replaceAll("__");
        return result;
    }

    /**
     * An underscore follows each group of three digits from the left: "1234567" gives "123_456_7",
     * and "123456" gives "123_456_".
     */
    public static String textNumberToWideToken(String number_str) {
        return NumTripletsPat.matcher(number_str).replaceAll("$1_");
    }

    public static String spaceDelim(String[] arr) {
        if (arr == null || arr.length < 1)
                return empty_s;
        // Precounts the exact length: the sum of the element lengths plus one space between each
        // pair.
        int survey = 0;
        int i = 0;
        for (String s : arr) {
            if (i > 0)
                    survey++;
            survey += s.length();
            i++;
        }
        StringBuilder b = new StringBuilder(survey);

        i = 0;
        for (String s : arr) {
            if (i > 0)
                    b.append(space_s);
            b.append(s);
            i++;
        }
        return b.toString();
    }

    /**
     * htmlBold("Hi", "red") gives "<html><b color='red'>Hi</b></html>".
     */
    public static String htmlBold(String phrase, String color) {
        StringBuilder builder = PhraseBank.smBuf();
        appendHtmlBold(builder, phrase, color);
        basicHtml(builder);
        return builder.toString();
    }

    public static void appendHtmlBold(StringBuilder builder, String phrase, String color) {
        if (PhraseBank.is(color)) {
            PhraseBank.cat(builder, "<b color='", color, "'>");
        } else {
            PhraseBank.cat(builder, "<b>");
        }
        // Stripping the phrase's own wrapper keeps basicHtml from leaving nested html tags.
        PhraseBank.cat(builder, PhraseBank.removeHtmlWrapper(phrase), "</b>");
    }

    /**
     * Each tag is checked on its own and case-sensitively, so a builder that already holds
     * "<html>" only gains the closing tag.
     */
    public static void basicHtml(StringBuilder builder) {
        if (builder.indexOf(HTML) < 0)
                builder.insert(0, HTML);
        if (builder.indexOf(_HTML) < 0)
                builder.append(_HTML);
    }

    public static String toBasicHtml(String possiblyBadHtml) {
        final StringBuilder s = new StringBuilder(possiblyBadHtml.length() * 2);
        s.append(HTML);
        // Only lowercase html tags are removed because the pattern is case-sensitive; the doubled
        // length is just a capacity hint.
        s.append(possiblyBadHtml.replaceAll("</?html>", empty_s));
        s.append(_HTML);
        return s.toString();
    }

    /**
     * "%20" holds no regex metacharacters, so replaceAll acts literally: "a%20b" gives "a b", and
     * other percent codes stay as they are.
     */
    public static String unencspc(String i) {
        return i.replaceAll(ENCSPC, space_s);
    }

    public enum StrFmt {
        dq("{Q}", double_quote), sq("{A}", single_quote), bl("{B}", empty_s),
        sp("{S}", space_s), bs("{H}", hack_s), fs("{F}", slash_s);
        private final String _code;
        private final String _val;

        StrFmt(String code, String value) {
            this._code = code;
            this._val = value;
        }

        public String replace(String encoded) {
            // codes and values are literal text, not regular expressions
            return encoded.replace(this._code, this._val);
        }

        /**
         * Codes are replaced in declaration order, so a code assembled by an earlier step is
         * decoded by a later one: "{{B}S}" becomes "{S}" after the bl step and " " after the sp
         * step.
         */
        public static String decode(String encoded) {
            if (PhraseBank.not(encoded))
                    return encoded;
            String result = encoded;
            for (StrFmt f : StrFmt.values()) {
                result = f.replace(result);
            }
            return result;
        }
    }

    public static String negOneNA(long j) {
        if (j == -1) {
            return NA;
        } else {
            return String.valueOf(j);
        }
    }

    public static String arrayItem(String[] source, int idx) {
        return defaultArrStr(source, idx, empty_s);
    }

    /**
     * that must be non-null; null items simply never match, and an empty item list yields false.
     */
    public static boolean anyAre(String that, String... items) {
        int num_are_any_that = 0;
        for (String item : items) {
            num_are_any_that += that.equals(item) ? 1 : 0;
            if (num_are_any_that > 0)
                    break;
        }
        return num_are_any_that > 0;
    }

    /**
     * An empty-string item matches any text, since every string starts with "".
     */
    public static boolean anyStartWith(String that, String... items) {
        int num_start_with_that = 0;
        for (String item : items) {
            num_start_with_that += that.startsWith(item) ? 1 : 0;
            if (num_start_with_that > 0)
                    break;
        }
        return num_start_with_that > 0;
    }

    public static boolean anyArei(String that, String... items) {
        int num_are_any_that = 0;
        for (String item : items) {
            num_are_any_that += that.equalsIgnoreCase(item) ? 1 : 0;
            if (num_are_any_that > 0)
                    break;
        }
        return num_are_any_that > 0;
    }

    /**
     * With no items the count and length are both zero, so the result is true; there is no early
     * exit.
     */
    public static boolean allAre(String that, String... items) {
        int num_are_any_that = 0;
        for (String item : items) {
            if (that.equals(item))
                    num_are_any_that++;
        }
        return num_are_any_that == items.length;
    }

    public static boolean allArei(String that, String... items) {
        int num_are_any_that = 0;
        for (String item : items) {
            if (that.equalsIgnoreCase(item))
                    num_are_any_that++;
        }
        return num_are_any_that == items.length;
    }

    public static boolean notAllAre(String that, String... items) {
        return !allAre(that, items);
    }

    public static boolean notAllArei(String that, String... items) {
        return !allArei(that, items);
    }

    /**
     * With no items the result is true; unlike anyAre, every item is scanned.
     */
    public static boolean noneAre(String that, String... items) {
        int num_are_any_that = 0;
        for (String item : items) {
            if (that.equals(item))
                    num_are_any_that++;
        }
        return num_are_any_that == 0;
    }

    public static boolean noneArei(String that, String... items) {
        int num_are_any_that = 0;
        for (String item : items) {
            if (that.equalsIgnoreCase(item))
                    num_are_any_that++;
        }
        return num_are_any_that == 0;
    }

    public static String trimOrDefault(String source, String def) {
        if (not(source))
                return def;
        else
            return source.trim();
    }

    /**
     * cat("a", 1, null, 'x') gives "a1nullx": the char reaches the toString branch and the null
     * becomes the text "null".
     */
    public static String cat(String cmd, Object... inputs) {
        StringBuilder b = PhraseBank.smBuf();
        cat(b, cmd, inputs);
        return b.toString();
    }

    public static void cat(StringBuilder builder, CharSequence first, Object... inputs) {
        builder.append(first);
        for (Object o : inputs) {
            // This branch takes every CharSequence, StringBuilder included; null needs its own
            // branch because instanceof is false for null.
            if (o instanceof String || o instanceof CharSequence) {
                builder.append((CharSequence) o);
            } else if (o instanceof StringBuilder) {
                builder.append((StringBuilder) o);
            } else if (o instanceof Number) {
                builder.append(String.valueOf((Number) o));
            } else if (o == null) {
                builder.append("null");
            } else {
                builder.append(o.toString());
            }
        }
    }

    /**
     * A separator precedes every input, including null ones that add nothing: on Unix, ("a", "x",
     * 3) gives "a/x/3" and ("a", null, "c") gives "a//c".
     */
    public static void path(StringBuilder builder, CharSequence first, Object... inputs) {
        builder.append(first);
        for (int i = 0; i < inputs.length; ++i) {
            Object o = inputs[i];
            builder.append(File.separatorChar);
            if (o instanceof String || o instanceof CharSequence) {
                builder.append((CharSequence) o);
            } else if (o instanceof StringBuilder) {
                builder.append((StringBuilder) o);
            } else if (o instanceof Number) {
                builder.append(String.valueOf((Number) o));
            } else if (o != null) {
                builder.append(o.toString());
            }
        }
    }

    /**
     * Follows the same rules as the StringBuilder overload, for callers that already hold a
     * StringBuffer.
     */
    public static void cat(StringBuffer buffer, CharSequence first, Object... inputs) {
        buffer.append(first);
        for (Object o : inputs) {
            if (o instanceof String || o instanceof CharSequence) {
                buffer.append((CharSequence) o);
            } else if (o instanceof StringBuilder) {
                buffer.append((StringBuilder) o);
            } else if (o instanceof Number) {
                buffer.append(String.valueOf((Number) o));
            } else if (o == null) {
                buffer.append("null");
            } else {
                buffer.append(o.toString());
            }
        }
    }

    /**
     * Constructs a text representation of LF Commands. Each word is separated by exactly
     * one space.
     * <p>
     * If an input is null, throw an exception.
     * <p>
     * If you need PhraseBank.empty_s expanded to PhraseBank.BLANK_v, use cat_cli_blank
     * </p>
     * <p> Tokens containing whitespace are enclosed in single quotes; single quotes
     * inside a token are doubled. </p>
     *
     * @see cat_cli_blank
     */
    public static String cat_cli(String cmd_name, Object... inputs) {
        return cat_cli(null, false, cmd_name, inputs);
    }

    public static void cat_cli_builder(StringBuilder builder, StringBuilder tmp_builder, CharSequence cmd_name, Object... inputs) {
        cat_cli(builder, tmp_builder, null, false, cmd_name, inputs);
    }

    /**
     * Passing null makes cat_cli allocate its scratch builder the first time an argument needs
     * escaping.
     */
    public static void cat_cli_builder(StringBuilder builder, CharSequence cmd_name, Object... inputs) {

        final StringBuilder tmp = null;
        cat_cli(builder, tmp, null, false, cmd_name, inputs);
    }

    /**
     * same as cat_cli, but will substitute [BLANK] for PhraseBank.empty_s
     *
     * @see cat_cli
     */
    public static String cat_cli_blank(CharSequence cmd_name, Object... inputs) {
        return cat_cli(BLANK_v, true, cmd_name, inputs);
    }

    /**
     * cat_cli(null, false, "set_port", "eth 1", "it's", "NA") gives "set_port 'eth 1' it''s NA";
     * cat_cli_blank("x", null, "") gives "x [BLANK] [BLANK]".
     */
    public static String cat_cli(String blank_value, boolean eager_blank, CharSequence cmd_name, Object... inputs) {
        final StringBuilder builder = smBuf();
        final StringBuilder temp_builder = smBuf();
        cat_cli(builder, temp_builder, blank_value, eager_blank, cmd_name, inputs);
        return builder.toString();
    }

    /**
     * constructs a properly quoted CLI command in the provided builder
     *
     * @param temp_builder will be reused (emptied between tmp builds)
     */
    public static void cat_cli(StringBuilder builder, StringBuilder temp_builder, String blank_value, boolean eager_blank, CharSequence cmd_name, Object... inputs) {
        // An eager conversion needs a real replacement, so a blank blank_value is rejected before
        // anything is appended.
        if (eager_blank && PhraseBank.not(blank_value))
                throw new IllegalArgumentException("cat_cli will not eagerly convert blank space to blank space.");
        String temp;
        try {
            builder.append(cmd_name);
            if (inputs.length > 0)
                    builder.append(" ");

            for (int i = 0; i < inputs.length; i++) {
                // Without eager_blank a null argument is logged and rejected; with it the null
                // becomes blank_value, which the reserved-word check then passes through.
                if (inputs[i] == null) {
                    if (eager_blank) {
                        temp = blank_value;
                    } else {
                        Log.instance().err("cat_cli found null:" + Stdlib.join(", ", inputs));
                        throw new IllegalArgumentException("Null is not a valid argument");
                    }
                } else {
                    if (inputs[i] instanceof String) {
                        temp = (String) inputs[i];
                    } else {
                        temp = inputs[i].toString();
                    }
                }
                // Whitespace-only text of two or more chars becomes blank_value in eager mode and
                // is otherwise quoted as is, so "  " gives "'  '"; "" and a single space go on to
                // esc.
                if (PhraseBank.not(temp) && temp.length() > 1) {
                    if (eager_blank) {
                        cat(builder, blank_value);
                    } else {
                        cat(builder, Q, temp, Q);
                    }
                } else if (PhraseBank.anyAre(temp, NA, BLANK_v, ZERO, DEFAULT, NONE)) { // reserved words
                    cat(builder, temp);
                } else {
                    // esc appends into the scratch builder, so it must be empty on entry; it is
                    // cleared before each call and again after it.
                    if (temp_builder == null)
                            temp_builder = smBuf();
                    else
                        temp_builder.setLength(0);
                    cat(builder, esc(temp, temp_builder, blank_value));
                    temp_builder.setLength(0); // each time
                }
                // A space goes only between arguments, never after the last.
                if (i < (inputs.length - 1))
                        builder.append(" ");
            }
        } catch (Exception e) {
            System.out.println("Error in cat_cli, builder so far: " + builder.toString());
            System.out.println("    inputs: builder so far: " + Stdlib.join(", ", inputs));
            // The same exception is rethrown after the partial command and inputs are printed.
            throw e;
        }
    }

    /**
     * Create a properly escaped expression from unescaped.
     *
     * @return the proper escape to replace unescaped
     * @throws IllegalArgumentException
     */
    public static String esc(final String unescaped, StringBuilder temp_builder, String blank_value) throws IllegalArgumentException {
        StringBuilder debug = null;
        // The debug trail is built only at DBG level and is written through wrn.
        if (Log.instance().ofLevel(Log.DBG)) {
            debug = smBuf();
        }

        boolean wrap_with_quotes = false;
        try {
            // For blank input: a null or empty string with no blank_value is rejected; blank_value
            // "'" wraps the input in single quotes; BLANK_v is returned directly. Any other blank
            // input falls through, so " " ends up as "' '".
            if (PhraseBank.not(unescaped)) { // unescaped is blank or null
                if (unescaped == null && (blank_value == null || "".equals(blank_value))) {
                    if (debug != null)
                            Log.instance().wrn(debug.toString());
                    throw new IllegalArgumentException("Unable to escape a null string");
                } else if ("".equals(unescaped) && (blank_value == null || "".equals(blank_value))) {
                    if (debug != null)
                            Log.instance().wrn(debug.toString());
                    throw new IllegalArgumentException("Unable to escape an empty string");
                } else if ("'".equals(blank_value)) {
                    PhraseBank.cat(temp_builder, Q, unescaped, q);
                    if (debug != null) {
                        cat(debug, "->temp_builder{", temp_builder.toString(), '}');
                        Log.instance().wrn(debug.toString());
                    }
                    return temp_builder.toString();
                } else if (BLANK_v.equals(blank_value)) {
                    return BLANK_v;
                }
            }
            String between = null;
            // A lone quote or a quote pair is copied unchanged and then doubled by the loop below:
            // "'" gives "''" and "''" gives "''''".
            if (Q.equals(unescaped) || Q2.equals(unescaped)) {
                temp_builder.append(unescaped);
                if (debug != null)
                        PhraseBank.cat(debug, "->{", unescaped, '}');
            } else {
                // Text already wrapped in quotes, such as "'a b'", loses its outer quotes so the
                // inner quotes get doubled, then is rewrapped, giving "'a b'"; "'it's'" gives
                // "'it''s'".
                if (unescaped.length() > 2 && (unescaped.startsWith(Q) && unescaped.endsWith(Q))) {
                    between = unescaped.substring(1, unescaped.length() - 1);
                    temp_builder.append(between);
                    wrap_with_quotes = true;
                    if (debug != null)
                            PhraseBank.cat(debug, "[removed wrapping quotes]->{", between, '}');
                } else {
                    temp_builder.append(unescaped);
                    if (debug != null)
                            PhraseBank.cat(debug, "->{", unescaped, '}');
                }
            }
        } catch (Exception e) {
            System.out.println("Error escaping string, [" + unescaped + ']');
            if (debug != null)
                    Log.instance().err(debug.toString());
            throw e;
        }

        boolean squot_seen = false;
        // Walking backwards means the quote inserted after position i lands on chars already
        // visited, so it is never doubled again. Any whitespace makes the token need wrapping.
        for (int i = temp_builder.length() - 1; i >= 0; i--) {
            if (temp_builder.charAt(i) == q) {
                temp_builder.insert(i + 1, q);
                squot_seen = true;
            } else if (Character.isWhitespace(temp_builder.charAt(i))) {
                wrap_with_quotes = true;
            }
        }
        if (wrap_with_quotes) {
            temp_builder.insert(0, q);
            temp_builder.append(q);
        }
        if (debug != null && (wrap_with_quotes || squot_seen)) {
            PhraseBank.cat(debug, "->{", temp_builder.toString(), '}');
            Log.instance().wrn(debug.toString());
        }

        return temp_builder.toString();

    }

    /**
     * Strings are appended in order with no separator; a null element appends "null".
     */
    public static StringBuilder asBuilder(String... inputs) {
        final StringBuilder b = smBuf();
        for (String o : inputs) {
            b.append(o);
        }
        return b;
    }

    public static String okArrStr(String[] source, int idx) {
        return defaultArrStr(source, idx, empty_s);
    }

    /**
     * Only the upper bound is checked, so idx must be non-negative; a null element gives ""
     * through orBlank.
     */
    public static String defaultArrStr(String[] source, int idx, String dflt) {
        if ((source == null) || (source.length < (1 + idx))) {
            return dflt;
        } else {
            return orBlank(source[idx]);
        }
    }

    public static String stackTraceToString(Throwable clump) {
        StringBuilder buf = smBuf();
        catStackTraceText(clump, buf, -1);
        return buf.toString();
    }

    public static void catStackTraceText(Throwable clump, StringBuilder buf) {
        catStackTraceText(clump, buf, -1);
    }

    public static void catStackTraceText(Throwable clump, StringBuilder buf, int lines) {
        int lc = 0;
        // fillInStackTrace records the current thread's stack at this call, so such a throwable
        // shows where it is being printed, not where it was created.
        if (clump.getStackTrace().length < 1) {
            clump.fillInStackTrace();
        }
        for (StackTraceElement ball : clump.getStackTrace()) {
            cat(buf, ball.toString(), NL);
            lc++;
            // A zero or negative limit writes every frame; the counter restarts for each
            // suppressed exception below.
            if (lines > 0 && lc > lines)
                    break; // don't write gigabytes of text.
        }
        if (clump.getSuppressed().length > 0) {
            for (Throwable suppressed : clump.getSuppressed()) {
                lc = 0;
                // Each suppressed exception gets a header line with its class name and message in
                // brackets before its frames.
                PhraseBank.cat(buf, "Suppressed: ", suppressed.getClass().getName(), "[", suppressed.getMessage(), "]", PhraseBank.NL);
                for (StackTraceElement ball : suppressed.getStackTrace()) {
                    cat(buf, ball.toString(), NL);
                    lc++;
                    if (lines > 0 && lc > lines)
                            break; // don't write gigabytes of text.
                }
            }
        }
    }

    /**
     * Frames are joined with ';' on one line and the loop stops after the sixth frame; suppressed
     * exceptions are not included.
     */
    public static void catCompressedStackTraceText(Throwable clump, StringBuilder buf) {
        int lc = 0;
        if (clump.getStackTrace().length < 1) {
            clump.fillInStackTrace();
        }
        for (StackTraceElement ball : clump.getStackTrace()) {
            cat(buf, ball.toString(), ";");
            lc++;
            if (lc > 5)
                    break;
        }
    }

    /**
     * Returns null for a null stream or any read failure; a non-null stream is closed either way,
     * with close errors only printed.
     */
    public static String tryToStringInputStream(InputStream in) {
        String result = null;
        try {
            if (in != null) {
                result = PhraseBank.toStringInputStream(in);
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return result;
    }

    /**
     * Reads single bytes through the buffer until -1, does not close the stream, and decodes the
     * bytes with the platform default charset.
     */
    public static String toStringInputStream(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int result = bis.read(); result != -1; result = bis.read()) {
            byte b = (byte) result;
            buf.write(b);
        }
        return buf.toString();
    }

    public static String neuterTags(String input) {
        // Null or blank input is returned as given; the find check returns the same object when
        // there is no '<' at all.
        if (input == null || input.length() < 1 || PhraseBank.not(input))
                return input;
        Matcher m = PhraseBank.HtmlLtPat.matcher(input);
        if (!m.find(0))
                return input;
        // Each '<' becomes xml_safe_lt, so "<b>" becomes "&#60;b>" and will not be read as a tag.
        return m.replaceAll(PhraseBank.xml_safe_lt);
    }

    /**
     * "<b>x</b>" gives "x"; text between the tags is kept.
     */
    public static String stripTags(String input) {
        return HtmlTagsPat.matcher(input).replaceAll(empty_s);
    }

    public static StrList splitLines(String notes_s) {
        return splitLines(notes_s, true);
    }

    /**
     * With add_blank, "a\r\n[BLANK]\nb" gives "[BLANK]", "a", "b": the leading entry is added
     * first and the literal BLANK_v lines in the text are dropped. String.split also drops
     * trailing empty lines.
     */
    public static StrList splitLines(String notes_s, boolean add_blank) {
        final StrList split_notes = new StrList();
        if (add_blank)
                split_notes.add(PhraseBank.BLANK_v);
        if (PhraseBank.is(notes_s)) {
            String[] lines = EolPat.split(notes_s);
            for (String line : lines) {
                if (!line.equals(PhraseBank.BLANK_v)) {
                    split_notes.add(line);
                }
            }
        }
        return split_notes;
    }

    /**
     * Converts a snake_cased name to CamelCase.
     *
     * @param snake name to convert
     * @return camel case; might be the same as input.
     */
    public static String snakeToCamel(final String snake, StringBuilder builder) {
        // The builder is cleared first and used for the result, so its previous contents are lost
        // even when the input comes back unchanged.
        builder.setLength(0);
        if (PhraseBank.not(snake))
                return snake;
        // Input with no underscore after position 0, or one ending in an underscore, is returned
        // as is, so "_ab" and "ab_" are unchanged.
        if (snake.lastIndexOf('_') <= 0 || snake.lastIndexOf('_') == snake.length() - 1) {
            return snake;
        }

        // A single leading underscore is dropped before splitting, so "_a_b" gives "AB" and
        // "port_rate_max" gives "PortRateMax".
        boolean first_under = snake.indexOf('_') == 0;
        String[] hunks;
        if (first_under) {
            hunks = UnderPat.split(snake.substring(1));
        } else {
            hunks = UnderPat.split(snake);
        }
        for (String hunk : hunks) {
            // Locale.ROOT keeps the upper-casing independent of the default locale that init sets.
            PhraseBank.cat(builder, hunk.substring(0, 1).toUpperCase(Locale.ROOT), hunk.substring(1));
        }
        return builder.toString();
    }
}
