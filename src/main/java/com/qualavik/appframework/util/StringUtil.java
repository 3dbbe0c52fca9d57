package com.qualavik.appframework.util;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helpers for lenient number parsing, comma-separated text, Hangul checks and CSV splitting.
 */
public class StringUtil {
    /** 문자열을 Long 값으로 변경 */
    public static long parseLong(String s) {
        // A null or unparsable value gives 0. Long.valueOf rejects text such as "1.5", " 12" or
        // "1,000", so each of these also gives 0.
        if (s == null) return 0;
        long value = 0;
        try {
            value = Long.valueOf(s);
        }catch (Throwable ignored) {}
        return value;
    }

    /** 문자열을 Float 값으로 변경 */
    public static float parseFloat(String s) {
        if (s == null) return 0;
        try {
            return Float.valueOf(s);
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 문자열을 Float 값으로(기본값을 설정하여) 변경 */
    public static float parseFloat(String s, float defaultValue) {
        // Unlike the one-argument version, both null and unparsable input give defaultValue
        // instead of 0.
        if (s == null) return defaultValue;
        try {
            return Float.valueOf(s);
        } catch (Throwable ignored) {}
        return defaultValue;
    }

    /** 문자열을 int로 변경 */
    public static int parseInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.valueOf(s);
        } catch (Throwable ignored) {}
        return 0;
    }
    /** String[]값을 콤마로 구분된 string으로 변경 */
    public static String getCommaStringForArray(String[] array) {
        if (array == null) return "";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            // A comma goes only between items. A null or empty array gives "".
            if (i != 0) buf.append(',');
            buf.append(array[i]);
        }
        return buf.toString();
    }
    /** 콤마로 구분된 string을 String[]로 변경 */
    public static String[] getStringArrayForCommadString(String s) {
        // Empty input gives a zero-length array instead of split's single empty item. split drops
        // trailing empty items, so "a,,b," gives ["a", "", "b"].
        if (s == null || s.length() == 0) return new String[0];
        return s.split(",");
    }

    /** 파라메터에 주어진 string안에 ,로 구분되는 substring값이 존재하는지 검사한다. */
    public static boolean containsString(String target, String word, int startIndex) {
        int sp = target.indexOf(word, startIndex);
        if (sp == -1) return false;

        int total = target.length();

        int ep = sp + word.length();
        // A hit that does not end at a comma or at the end of the text is skipped.
        if (ep < total && target.charAt(ep) != ',') return containsString(target, word, ep);
        // A hit after the start of the text must follow a comma.
        if (sp > 0 && target.charAt(sp-1) != ',') return containsString(target, word, ep);

        return true;
    }

    /** string값에 null 또는 빈캐릭터가 있는지 검사한다. */
    public static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    /** 임의의 string들중 하나라도 빈 string이 제시된 경우 true를 리턴한다. */
    public static boolean hasEmptyString(String... items) {
        // With no arguments this returns false, while areEmptyStrings returns true.
        for (String s : items) {
            if (isEmpty(s)) return true;
        }
        return false;
    }

    /** 임의의 string들중 모두 빈글자열이 제시된 경우 true를 리턴한다. */
    public static boolean areEmptyStrings(String... items) {
        for (String s : items) {
            if (!isEmpty(s)) return false;
        }
        return true;
    }

    /** 제시된 long 숫자를 1000단위 콤마가 포함된 String 형식으로 변환한다. */
    public static String getCommaNumber(long l) {
        String out = "";
        boolean isNeg = (l < 0);    // negative number
        if (isNeg) {
            l = -l;
        }
        // This takes the number apart from the low end in groups of 1000. 1234567 gives 567, then
        // 234, then 1, which builds "1,234,567". Zero still runs once and gives "0".
        while (true) {
            long v = l % 1000;
            l = l / 1000;
            // Inner groups are zero-padded, so 1005 gives "1,005". Only the leading group is left
            // unpadded.
            out = (l > 0) ? String.format(Locale.getDefault(), ",%03d", (int)v) + out : v + out;
            if (l <= 0) {
                break;
            }
        }
        if (isNeg) {
            out = "-" + out;
        }
        return out;
    }

    /**
     * Long.parseLong throws on non-numeric or out-of-range text instead of falling back.
     */
    public static String getCommaNumber(String s) {
        return getCommaNumber(Long.parseLong(s));
    }

    /** EditText의 값에서 1000단위 콤마를 제거한 숫자값을 리턴한다 */
    public static int getEditTextCommaNumber(EditText edit, int defValue) {
        String str = edit.getText().toString();
        return getStringCommaNumber(str, defValue);
    }

    /** 1000단위 콤마가 포함된 경우 콤마를 제거한 숫자값을 리턴한다 */
    public static int getStringCommaNumber(String s, int defValue) {
        // Every comma is removed wherever it is, so "1,2,3" gives 123. Text that still isn't an
        // int gives defValue.
        s = s.replace(",", "");
        try {
            return Integer.valueOf(s);
        } catch (Throwable ex) {}
        return defValue;
    }

    /** 마지막 글자가 한글이고 받침이 있는지 검사한다. */
    public static boolean hasLetterBottom(String s) {
        int len = s.length();
        if (len == 0) return false;
        char ch = s.charAt(len - 1);
        // Hangul syllables run from 0xAC00 in blocks of 588 per initial consonant, with 28 finals
        // per vowel. A remainder of 0 means no final consonant: '가' gives 0 and '각' gives 1.
        return ch >= '가' && ch <= '힣' && (ch - 0xac00) % 588 % 28 != 0;
    }

    public static boolean isEqual(String lhs, String rhs) {
        // Two nulls are equal. A single null is not equal to anything else.
        if (lhs == null) return rhs == null;
        return lhs.equals(rhs);
    }

    public static boolean isKoreanLocale() {
        return "ko".equals(Locale.getDefault().getLanguage());
    }

    public static String[][] tokenizeCSVText(final String _string) {
        // Empty input gives no rows.
        if (_string.length() == 0) return new String[][]{};

        String string = _string;
        // A leading U+FEFF byte-order mark is dropped so it does not end up in the first field.
        if (string.charAt(0) == 0xfeff) {
            string = string.substring(1);
        }

        ArrayList<String[]> list = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();

        while (string.length() > 0) {
            // A quoted field ends at the next quote character that is not doubled. Anything after
            // that quote, up to the next comma or newline, is discarded.
            if (string.startsWith("\"")) {   // begin as "
                int p1 = string.indexOf("\"", 1);
                while (p1 != -1 && p1 + 1 < string.length() && string.charAt(p1 + 1) == '"') p1 = string.indexOf("\"", p1 + 2);
                // Without a closing quote, the rest of the text after the opening quote becomes
                // the last field.
                if (p1 == -1) {     // data end
                    String s = string.substring(1);
                    s = s.replace("\"\"", "\"");
                    s = s.replace("\r", "");
                    items.add(s);
                    break;
                }
                String s = string.substring(1, p1);
                s = s.replace("\"\"", "\"");
                s = s.replace("\r", "");
                items.add(s);
                String subString = string.substring(p1+1);

                int k = subString.indexOf(",");
                int n = subString.indexOf("\n");
                // Nothing follows the closing quote, so the pending row is added after the loop.
                if (k == -1 && n == -1) break;
                if (k != -1 && n != -1) {
                    // Whichever separator comes first decides the outcome. A newline ends the row,
                    // and a comma ends only the field.
                    if (n < k) {
                        subString = subString.substring(n + 1);
                        list.add(items.toArray(new String[]{}));
                        items = new ArrayList<String>();
                    }
                    else {
                        subString = subString.substring(k + 1);
                    }
                }
                else if (k != -1) {
                    subString = subString.substring(k + 1);
                }
                else {
                    subString = subString.substring(n + 1);
                    list.add(items.toArray(new String[]{}));
                    items = new ArrayList<>();
                }

                string = subString;
                continue;
            }
            // An unquoted field runs to the next comma or newline. \r is stripped so CRLF lines
            // split the same way as LF lines.
            int k = string.indexOf(',');
            int n = string.indexOf('\n');
            if (k == -1) {
                if (n != -1) {
                    String s = string.substring(0, n);
                    s = s.replace("\"\"", "\"");
                    s = s.replace("\r", "");
                    items.add(s);
                    string = string.substring(n + 1);
                    list.add(items.toArray(new String[]{}));
                    items = new ArrayList<>();
                    continue;
                }
                else {  // last item
                    String s = string;
                    s = s.replace("\"\"", "\"");
                    s = s.replace("\r", "");
                    items.add(s);
                    break;
                }
            }
            if (n != -1 && n < k) { // LF found
                String s = string.substring(0, n);
                s = s.replace("\"\"", "\"");
                s = s.replace("\r", "");
                items.add(s);
                string = string.substring(n + 1);
                list.add(items.toArray(new String[]{}));
                items = new ArrayList<>();
                continue;
            }
            else {  // standard colume value
                String s = string.substring(0, k);
                s = s.replace("\"\"", "\"");
                s = s.replace("\r", "");
                items.add(s);
                // A trailing comma empties the text and ends the loop, so "a,b," gives just ["a",
                // "b"].
                string = string.substring(k+1);
            }
        }
        // A last row without a newline is still kept. A trailing newline leaves items empty, so it
        // adds no blank row.
        if (items.size() > 0) list.add(items.toArray(new String[]{}));

        return list.toArray(new String[][]{});
    }


    /** 주어진 텍스트안에 있는 언어에 대한 빈도수를 확인한다. */
    public static ArrayList<String> getLangCodesFromText(String text) {
        final HashMap<String, Integer> counts = new HashMap<>();
        int len = text.length();
        for (int i = 0; i < len ; i++) {
            char ch = text.charAt(i);
            // Digits, punctuation and letters outside the four scripts are not counted. Korean is
            // tested first.
            if (Character.isLetter(ch)) {
                String code = null;
                if (isKorean(ch)) code = "ko-KR";
                else if (isEnglish(ch)) code = "en-US";
                else if (isJapanese(ch)) code = "ja-jp";
                else if (isChineses(ch)) code = "zh-CN";
                else continue;

                Integer nCount = counts.get(code);
                counts.put(code, nCount == null ? 1 : (nCount + 1));
            }
        }

        ArrayList<String> arrList = new ArrayList<>();
        for (String code : counts.keySet()) {
            arrList.add(code);
        }
        // Codes are sorted by count, highest first. Ties keep HashMap iteration order, which is
        // unspecified.
        Collections.sort(arrList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int lc = counts.get(lhs);
                int rc = counts.get(rhs);
                if (lc > rc) return -1;
                if (rc > lc) return 1;
                return 0;
            }
        });

        return arrList;
    }

    /** 한글 초성 검색 */
    public static boolean isPartialMatch(String text, String queryKeyword) {
        // Each query character must match consecutive text characters through isRanged, so "ㄱㄴ"
        // matches "가나다". An empty query always matches, and a query longer than the text never
        // does.
        int patternLength = queryKeyword.length();
        int textLength = text.length();

        for (int i = 0; i <= textLength - patternLength; i++) {
            // 현재 위치부터 패턴과 일치하는지 확인
            int j;
            for (j = 0; j < patternLength; j++) {
                char textChar = text.charAt(i + j);
                char patternChar = queryKeyword.charAt(j);

                // 현재 문자가 부분 검색 조건을 만족하는지 확인
                if (!isRanged(textChar, patternChar)) {
                    break;
                }
            }

            if (j == patternLength) {
                // 패턴의 모든 문자가 일치했음
                return true;
            }
        }

        return false;
    }

    public static boolean isRanged(char textChar, char ch) {
        if (ch >= 'A' && ch <= 'z') {
            // Both characters are lowercased before comparing, so a query letter matches either
            // case.
            if (textChar >= 'A' && textChar <= 'z') {
                char c1 = Character.toLowerCase(textChar);
                return (c1 == Character.toLowerCase(ch));
            }
            return false;
        }
        // A consonant jamo matches syllables from its first syllable up to the next plain
        // consonant's first syllable. So ㄱ also matches 까, while ㄲ matches only from 까. ㅎ ends at
        // the last syllable, 힣. Any other character must match exactly.
        switch (ch) {
            case 0x3131: if (textChar >= '가' && textChar < '나') return true; break;
            case 0x3132: if (textChar >= '까' && textChar < '나') return true; break;
            case 0x3134: if (textChar >= '나' && textChar < '다') return true; break;
            case 0x3137: if (textChar >= '다' && textChar < '라') return true; break;
            case 0x3138: if (textChar >= '따' && textChar < '라') return true; break;
            case 0x3139: if (textChar >= '라' && textChar < '마') return true; break;
            case 0x3141: if (textChar >= '마' && textChar < '바') return true; break;
            case 0x3142: if (textChar >= '바' && textChar < '사') return true; break;
            case 0x3143: if (textChar >= '빠' && textChar < '사') return true; break;
            case 0x3145: if (textChar >= '사' && textChar < '아') return true; break;
            case 0x3146: if (textChar >= '싸' && textChar < '아') return true; break;
            case 0x3147: if (textChar >= '아' && textChar < '자') return true; break;
            case 0x3148: if (textChar >= '자' && textChar < '차') return true; break;
            case 0x3149: if (textChar >= '짜' && textChar < '차') return true; break;
            case 0x314a: if (textChar >= '차' && textChar < '카') return true; break;
            case 0x314b: if (textChar >= '카' && textChar < '타') return true; break;
            case 0x314c: if (textChar >= '타' && textChar < '파') return true; break;
            case 0x314d: if (textChar >= '파' && textChar < '하') return true; break;
            case 0x314e: if (textChar >= '하' && textChar <= '힣') return true; break;
            default:
                if (textChar == ch) return true;
        }
        return false;
    }

    public static boolean isEqualString(String lhs, String rhs) {
        if (lhs == rhs) return true;
        if (lhs != null) return lhs.equals(rhs);
        // When lhs is null and rhs is not, this is false.
        if (rhs != null) return rhs.equals(lhs);
        return false;
    }

    public static boolean isChineses(char ch) {
        if (ch >= 0x3400 && ch <= 0x4dbf) return true;  // 3400–4DBF	CJK Unified Ideographs Extension A (CJK Ext. A)
        if (ch >= 0x4e00 && ch <= 0x9fff) return true;  // 4E00–9FFF 	CJK Unified Ideographs
        if (ch >= 0xf900 && ch <= 0xfaff) return true;  // F900–FAFF 	CJK Compatibility Ideographs
        return false;
    }

    public static boolean isEnglish(char ch) {
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= 'A' && ch <= 'Z') return true;
        return false;
    }

    public static boolean isJapanese(char ch) {
        if (ch >= 0x3040 && ch <= 0x309f) return true;  // 3040–309F 	Hiragana
        if (ch >= 0x30a0 && ch <= 0x30ff) return true;  // 30A0–30FF 	Full-width katakana
        if (ch >= 0xff66 && ch <= 0xff9f) return true;  // FF66–FF9F 	Half-width katakana

        return false;
    }

    public static boolean isKorean(char ch) {
        if (ch >= '가' && ch <= '힣') return true;
        if (ch >= 0x1100 && ch <= 0x1159) return true; // Hangul Jamo initial consonants
        if (ch >= 0x1161 && ch <= 0x11a2) return true; // Hangul Jamo medial vowels
        if (ch >= 0x11a8 && ch <= 0x11f9) return true; // Hangul Jamo final consonants
        if (ch >= 0x3131 && ch <= 0x318e) return true; // 3130–318F 	Hangul Compatibility Jamo
        return false;
    }


}
