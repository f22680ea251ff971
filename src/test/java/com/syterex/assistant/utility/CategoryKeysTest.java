/*
 * Checks that a CategoryKeys key round-trips: encode puts the categories, joined by "/", before
 * "|" and the query, getCategories and getQuery split them back out, and a category that contains
 * "/" is refused.
 */
package com.syterex.assistant.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CategoryKeysTest {

    @Test
    public void encodedKeyGivesBackItsCategoriesAndQuery() {
        // The query "22/7" contains a slash and still comes back whole, so only the part before
        // "|" is split into categories.
        String key = CategoryKeys.encode("22/7", "person", "backstage crew");
        assertEquals("person/backstage crew|22/7", key);
        assertArrayEquals(new String[] {"person", "backstage crew"}, CategoryKeys.getCategories(key));
        assertEquals("22/7", CategoryKeys.getQuery(key));
    }

    @Test(expected = IllegalArgumentException.class)
    public void categoryWithSeparatorIsRejected() {
        CategoryKeys.encode("q", "a/b");
    }
}
