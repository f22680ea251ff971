/*
 * Checks that parseChineseNumber scales each digit by the unit after it (百, 十, 万, 亿) and sums the
 * parts, run under Robolectric.
 */
package com.syterex.assistant.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChineseNumbersTest {

    @Test
    public void numbersWithUnitsAreParsed() {
        assertEquals(325, ChineseNumbers.parseChineseNumber("三百二十五"));
        assertEquals(300000, ChineseNumbers.parseChineseNumber("三十万"));
        // 三十亿 is 3,000,000,000, which is above Integer.MAX_VALUE, so the expected value must be a
        // long literal.
        assertEquals(3000000000L, ChineseNumbers.parseChineseNumber("三十亿"));
    }
}
