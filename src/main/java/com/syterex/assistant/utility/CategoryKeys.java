package com.syterex.assistant.utility;

/**
 * Provides an API for simple categories, using a '/' delimiter, and search queries, using
 * a '|' delimiter.
 *
 * Example:
 *  "person/ABCD123/modified|somequery" -> categories=person, ABCD123, modified; query=somequery
 *  "person/modified|" -> categories=person, modified; query=""
 *  "|somequery" -> empty category, query=somequery
 */
public class CategoryKeys {
    /**
     * Returns everything after the first '|', so the query may itself contain '/' or '|'.
     * "person|" gives "", and a key with no '|' gives null.
     */
    public static String getQuery(String key) {
        final int queryStartIndex = key.indexOf('|');
        if (queryStartIndex >= 0) {
            return key.substring(queryStartIndex + 1);
        }
        return null;
    }

    /**
     * Encodes a category and query string into a single query formatted string
     * with the syntax "category|query". This is just a handy way to bundle both
     * category and query into one string.
     *
     * Examples:
     *  Query "foo" and category "person" map to "person|foo"
     *  Query "bar" and categories "person" and "backstage crew" map to
     *    "person/backstage crew|bar"
     *  Query "22/7" with no category maps to "|22/7"
     *
     * @param query A search query string placed after the pipe character '|'.
     *              Passing null omits both the '|' character and the query.
     * @param categories The simple categories. Providing null here will just exclude
     *                   the category in the string. The '/' and '|' characters are
     *                   considered invalid and will trigger an IllegalArgumentException.
     * @return The encoded key.
     */
    public static String encode(String query, String... categories) {
        // Separators go only between categories, so there is never a trailing '/'. A null query
        // leaves out the '|', and isPlain then returns true for the result.
        final StringBuilder builder = new StringBuilder();
        if (categories != null) {
            for (int i = 0; i < categories.length; i++) {
                if (!isValidCategory(categories[i])) {
                    throw new IllegalArgumentException("Invalid category: " + categories[i]);
                }
                builder.append(categories[i]);
                if (i < categories.length - 1) {
                    builder.append('/');
                }
            }
        }
        if (query != null) {
            builder.append('|');
            builder.append(query);
        }
        return builder.toString();
    }

    /**
     * String.split drops trailing empty strings, so "a/b/" gives [a, b]. "|q" gives one empty
     * category [""] rather than an empty array.
     */
    public static String[] getCategories(String key) {
        final int queryStartIndex = key.indexOf('|');
        final String categoryPart;
        if (queryStartIndex >= 0) {
            categoryPart = key.substring(0, queryStartIndex);
        } else {
            categoryPart = key;
        }
        return categoryPart.split(String.valueOf('/'));
    }

    /**
     * Convenience method for extracting a subcategory key from the full key string.
     * @param key A key like "category/subcategory" or "category/subcategory|query".
     * @return The subcategory, which in this case of the example would be "subcategory",
     *         or null if the key doesn't have exactly two categories.
     */
    public static String getSubcategory(String key) {
        final String[] splits = getCategories(key);
        if (splits.length == 2) {
            return splits[1];
        }
        return null;
    }

    /**
     * "person|" is not plain even though its query is empty. Only keys encoded with a null query
     * are plain.
     */
    public static boolean isPlain(String key) {
        return key.indexOf('|') < 0;
    }

    private static boolean isValidCategory(String value) {
        return value == null || (value.indexOf('/') < 0 && value.indexOf('|') < 0);
    }
}
