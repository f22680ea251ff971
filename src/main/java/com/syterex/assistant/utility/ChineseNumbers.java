/*
 * Turns Chinese numerals and time spans into numbers. chineseToDigits first replaces each numeral
 * character with its ASCII digit. parseChineseNumber matches the result against the 亿, 万 and unit
 * sections of numeralPattern and sums each place value. parseDuration uses both to fill a
 * ParsedDuration with an amount and milliseconds. trimLeading and trimTrailing separately strip a
 * set of characters from either end of a string.
 */
package com.syterex.assistant.utility;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple class for converting Chinese strings to numbers.
 */
public final class ChineseNumbers {
    /**
     * The pattern has 26 capture groups, and parseChineseNumber reads the digit groups by index:
     * 3, 5, 7 and 9 in the 亿 section, 12, 14, 16 and 18 in the 万 section, and 20, 22, 24 and 26
     * for the units. Adding a group here shifts all of those indexes.
     */
    private static final Pattern numeralPattern = Pattern.compile(
            "^" +
                    "(((\\d)千)?((\\d)百)?((\\d?十))?((\\d))?亿)?" +  // 10^8 digit
                    "(((\\d)千)?((\\d)百)?((\\d?十))?((\\d))?万)?" +  // 10^4 digit
                    "((\\d)千)?((\\d)百)?((\\d?十))?((\\d))?" +       // 10^0 digit
                    "$");

    // Matches <number><unit>
    // For now the only units we support are related to time. The unit characters are named
    // because Java's \w is ASCII-only (on Android it matches them already).
    private static final Pattern durationPattern = Pattern.compile("^([\\w千百十万亿]+)(分钟|分|秒|小时)$");

    /**
     * symbols is the body of a regex character class, so class syntax such as ranges applies. A
     * null or empty input is returned as is, and an input made only of those characters becomes
     * "".
     */
    public static String trimLeading(String input, String symbols) {
        if (TextUtils.isEmpty(input)) return input;
        if (Pattern.matches(String.format("^[%s]+$", symbols), input)) {
            return "";
        }
        // Builds the complementary class: a leading '^' is dropped, otherwise one is added, so "
        // \t" becomes "^ \t".
        final String space = symbols.startsWith("^") ? symbols.substring(1, symbols.length()) : "^" + symbols;
        final Pattern pattern = Pattern.compile(String.format("^([%s]*)([%s]+.*)$", symbols, space));
        final Matcher matcher = pattern.matcher(input);
        // Group 2 starts at the first character outside the class, so trimLeading("  ab ", " ")
        // gives "ab ".
        if (matcher.find()) {
            return matcher.group(2);
        }
        return input;
    }

    public static String trimTrailing(String input, String symbols) {
        if (TextUtils.isEmpty(input)) return input;
        if (Pattern.matches(String.format("^[%s]+$", symbols), input)) {
            return "";
        }
        final String space = symbols.startsWith("^") ? symbols.substring(1, symbols.length()) : "^" + symbols;
        // The greedy .* makes group 1 end at the last character outside the class, so
        // trimTrailing("  ab ", " ") gives "  ab".
        final Pattern pattern = Pattern.compile(String.format("^(.*[%s]+)([%s]*)$", space, symbols));
        final Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return input;
    }

    /**
     * Checks groups 1 through upToIndex - 1, since the bound is exclusive. With 26, the final
     * unit-digit group is therefore not checked.
     */
    private static boolean groupsEmptyUpTo(Matcher matcher, int upToIndex) {
        int limit = Math.min(matcher.groupCount(), upToIndex);
        for (int group = 1; group < limit; group++) {
            if (!TextUtils.isEmpty(matcher.group(group))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A lone 零 becomes "0". Elsewhere 零 is dropped because the place characters already fix
     * positions, so 一百零五 becomes "1百5". 两 maps to 2 like 二, and 十, 百, 千, 万 and 亿 are left in
     * place.
     */
    public static String chineseToDigits(String item) {
        if (item.equals("零")) {
            return "0";
        }
        return item.replaceAll("一", "1")
                .replaceAll("[二两]", "2")
                .replaceAll("三", "3")
                .replaceAll("四", "4")
                .replaceAll("五", "5")
                .replaceAll("六", "6")
                .replaceAll("七", "7")
                .replaceAll("八", "8")
                .replaceAll("九", "9")
                .replaceAll("零", "");
    }

    /**
     * A match whose groups 1–25 are all empty, such as a bare "5", is skipped. That leaves matched
     * false, so Integer.parseInt gives 5. Text that is neither numeral form nor plain digits
     * yields -1.
     */
    public static long parseChineseNumber(String item) {
        item = chineseToDigits(item);
        long result = 0;
        boolean matched = false;
        Matcher matcher = numeralPattern.matcher(item);
        while (matcher.find()) {
            if (groupsEmptyUpTo(matcher, 26)) continue; // Skip matches whose leading groups are all empty
            matched = true;

            // "Unit" digit
            if (!TextUtils.isEmpty(matcher.group(26))) {
                // For 三十五, which becomes "3十5", group 26 is "5" and group 24 is "3十", so the
                // result is 5 + 30 = 35.
                result = Integer.parseInt(matcher.group(26));
            }
            // "Ten" digit
            if (!TextUtils.isEmpty(matcher.group(24))) {
                // Example "1十" or "5十"
                result += parseTens(matcher.group(24));
            }
            // "Hundred" digit
            if (!TextUtils.isEmpty(matcher.group(22))) {
                result += Integer.parseInt(matcher.group(22)) * 100;
            }
            // "Thousand" digit
            if (!TextUtils.isEmpty(matcher.group(20))) {
                result += Integer.parseInt(matcher.group(20)) * 1000;
            }
            // "Ten thousand" digit
            if (!TextUtils.isEmpty(matcher.group(18))) {
                result += Integer.parseInt(matcher.group(18)) * 10000;
            }
            // "Hundred thousand" digit
            if (!TextUtils.isEmpty(matcher.group(16))) {
                // Group 16 is the 十 place of the 万 section, so "2十万" adds 20 × 10000 = 200000.
                result += 10000 * parseTens(matcher.group(16));
            }
            // "Million" digit
            if (!TextUtils.isEmpty(matcher.group(14))) {
                result += Integer.parseInt(matcher.group(14)) * 1000000;
            }
            // "Ten million" digit
            if (!TextUtils.isEmpty(matcher.group(12))) {
                result += Integer.parseInt(matcher.group(12)) * 10000000;
            }
            // "100 million" digit
            if (!TextUtils.isEmpty(matcher.group(9))) {
                result += Integer.parseInt(matcher.group(9)) * (long)100000000;
            }
            // "Billion" digit
            if (!TextUtils.isEmpty(matcher.group(7))) {
                // From this place up, products can pass the int limit (9十亿 is 9000000000), so the
                // factor is a long.
                result += 100000000L * parseTens(matcher.group(7));
            }
            // "10 billion" digit
            if (!TextUtils.isEmpty(matcher.group(5))) {
                result += Integer.parseInt(matcher.group(5)) * 10000000000L;
            }
            // "100 billion" digit
            if (!TextUtils.isEmpty(matcher.group(3))) {
                result += Integer.parseInt(matcher.group(3)) * 100000000000L;
            }
        }
        if (matched) {
            return result;
        }
        // Integer.parseInt also rejects digit strings beyond int range, and those return -1 as
        // well.
        Integer fallback = -1;
        try {
            fallback = Integer.parseInt(item);
        } catch (NumberFormatException e) {
        }
        return fallback;
    }

    /**
     * Accepts "十" alone, which gives 10, or a digit followed by 十, so "3十" gives 30.
     */
    private static Integer parseTens(String text) {
        if (text.equals("十")) {
            return 10;
        }
        return 10 * Integer.parseInt(text.substring(0, text.length() - 1));
    }

    /**
     * Input sample: 一分钟
     * Output sample: object {amount: 1, unit: '分钟', millis: 60000}
     * @param input A Chinese string representing a period of time.
     * @return A parsed duration in an object instance
     */
    public static ParsedDuration parseDuration(String input) {
        // parsed stays false, and the other fields keep their defaults, when no supported unit
        // matches or the amount is not positive.
        final ParsedDuration parsedDuration = new ParsedDuration();
        final String inputDigits = chineseToDigits(input);
        // After chineseToDigits the amount is ASCII digits and unit characters, e.g. 三十五分钟 →
        // "3十5分钟". The pattern allows only the four units in the switch below.
        final Matcher matcher = durationPattern.matcher(inputDigits);
        if (matcher.find()) {
            long amount = parseChineseNumber(matcher.group(1));
            // An amount of exactly 100000000, which is what "1亿" parses to, is replaced by 1.
            if (amount == 100000000L) amount = 1;
            // This also rejects the -1 that parseChineseNumber returns for unreadable amounts, and
            // rejects zero.
            if (amount > 0L) {
                parsedDuration.amount = amount;
                switch (matcher.group(2)) {
                    case "秒":
                        parsedDuration.millis = parsedDuration.amount * 1000;
                        break;
                    case "分钟":
                    case "分":
                        // For "3十5分钟" the amount is 35, giving 35 × 60 × 1000 = 2100000 ms.
                        parsedDuration.millis = parsedDuration.amount * 60 * 1000;
                        break;
                    case "小时":
                        parsedDuration.millis = parsedDuration.amount * 60 * 60 * 1000;
                        break;
                }
                parsedDuration.unit = matcher.group(2);
                parsedDuration.parsed = true;
            }
        }
        return parsedDuration;
    }
}
