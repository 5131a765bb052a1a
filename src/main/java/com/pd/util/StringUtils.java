package com.pd.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class StringUtils {

    /**
     * Appends the separator after each id, then removes one trailing character: ["a","b"] with ","
     * gives "a,b". That character is the whole separator only when the separator is one character
     * long. A null or empty list gives "".
     */
    public static String join(ArrayList<String> ids, String joinflag) {
        StringBuffer buffer = new StringBuffer();
        if (ids != null && ids.size() > 0) {
            for (String id : ids) {
                buffer.append(id);
                buffer.append(joinflag);
            }
            buffer.delete(buffer.length() - 1, buffer.length());
        }
        return buffer.toString();
    }

    /**
     * The length check keeps delete from running with start -1 when the iterator yields nothing.
     */
    public static String join(Iterator<String> ids, String joinflag) {
        StringBuffer buffer = new StringBuffer();
        if (ids != null) {
            while (ids.hasNext()) {
                buffer.append(ids.next());
                buffer.append(joinflag);
            }
            if(buffer.length() > 0) {
                buffer.delete(buffer.length() - 1, buffer.length());
            }
        }
        return buffer.toString();
    }

    /**
     * Return whether string {@param val} is null or "null" or empty.
     */
    public static boolean isEmpty(String val) {
        // The comparison ignores case, so "NULL" and "Null" also count as empty.
        return (val == null || val.length() == 0 || val.equalsIgnoreCase("null"));
    }

    /**
     * Return the trimmed string, or an empty string for null.
     */
    public static String trim(String val) {
        return (val == null) ? "" : val.trim();
    }

    /**
     * Return the part of the source between the start and end tags.
     *
     * @param source The string to search in.
     * @param start  The start tag.
     * @param end    The end tag.
     * @param def    The value returned if source doesn't contain {@param start}.
     * @return the text after {@param start} up to {@param end} (or to the end of source), else {@param def}.
     */
    public static String substring(String source, String start, String end, String def) {
        String substr = null;
        int len = start.length();
        // An empty start matches at 0, and the end tag is searched for only after the start tag.
        // ("a[b]c", "[", "]") gives "b"; ("a[bc", "[", "]") gives "bc". start.length() runs first,
        // so start must not be null.
        int from = isEmpty(start) ? 0 : source.indexOf(start);
        if (from > -1) {
            int to = isEmpty(end) ? -1 : source.indexOf(end, from + len);
            if (to > -1) {
                substr = source.substring(from + start.length(), to);
            } else {
                substr = source.substring(from + start.length());
            }
        } else {
            substr = def;
        }
        return substr;
    }

    /**
     * Return the part of the source between the start and end tags.
     *
     * @param source The string to search in.
     * @param start  The start tag.
     * @param end    The end tag.
     * @return the text after {@param start} up to {@param end} (or to the end of source), else an empty string.
     */
    public static String substring(String source, String start, String end) {
        return substring(source, start, end, "");
    }

    /**
     * Return the concat string of all the non-null strings in {@param strings}
     */
    public static String concat(String... strings) {
        StringBuffer buffer = new StringBuffer();
        if (strings != null) {
            for (String s : strings) {
                if (s != null) {
                    buffer.append(s);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Return the string of plurality words.
     * <p/>
     * 1) English rules:
     * 0or1 return {@param str}, prefixed by number if {@param isLikes}
     * 2 and more add "s" after it, prefixed by number if {@param isLikes}
     * 2) Else (CHN etc.)
     * Returns number + {@param str} if {@param isLikes}, else {@param str}
     *
     * @param isLikes Whether the number is put in front of {@param str}
     */
    public static String pluralityWords(String number, String str, boolean isLikes) {
        // A null or empty number counts as 0; a non-numeric one makes Integer.valueOf throw
        // NumberFormatException. No space is inserted: ("3", "like", true) gives "3likes" in
        // English and "3like" elsewhere.
        int num = 0;
        if (number != null && number.length() > 0) {
            num = Integer.valueOf(number.trim());
        }
        // Only the language code is compared, so any English locale uses the plural rule.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            if (num < 2) {
                if(isLikes) {
                    str = number + str;
                }
            } else {
                if(isLikes) {
                    str = number + str + "s";
                } else {
                    str += "s";
                }
            }
        } else if (isLikes) {
            str = number + str;
        }
        return str;
    }

    /**
     * Return number + {@param str}, separated by a space and pluralized with "s" in English.
     */
    public static String pluralityLikes(String number, String str) {
        // Same parsing as pluralityWords, but English output is spaced: "1" gives "1 like" and "5"
        // gives "5 likes". Other languages give "5like".
        int num = 0;
        if (number != null && number.length() > 0) {
            num = Integer.valueOf(number.trim());
        }
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            if (num < 2) {
                str = number + " " + str;
            } else {
                str = number + " " + str + "s";
            }
        } else {
            str = number + str;
        }
        return str;
    }

}
