/*
 * Indexes texts containing ideographs under every key spelling that charMap allows, and looks them
 * up through the same expansion. expandKey picks one alternative per character and joins the picks
 * with commas, for every combination. add files a text under each full key in exactIndex and under
 * each digit-stripped key in fuzzyIndex. find tries exact keys first, then fuzzy ones.
 */
package com.syterex.assistant.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchIndex {
    private static final String tag = AssistantLog.tagFor(SearchIndex.class);

    /**
     * Maps each one-character string to its alternative key strings. The map comes from the caller
     * and is only read here.
     */
    private HashMap<String, List<String>> charMap;
    /**
     * Maps each joined key combination to the texts that produced it. fuzzyIndex holds the same
     * keys with all digits removed.
     */
    private HashMap<String, List<String>> exactIndex;
    private HashMap<String, List<String>> fuzzyIndex;

    public SearchIndex(HashMap<String, List<String>> charMap) {
        this.charMap = charMap;
        this.exactIndex = new HashMap<>();
        this.fuzzyIndex = new HashMap<>();
    }

    /**
     * Empty input yields one empty list, which the recursion needs, since otherwise every product
     * would be empty. Lists of sizes 2, 3 and 2 give 12 combinations.
     */
    private static List<List<String>> cartesianProduct(List<List<String>> lists) {
        final List<List<String>> resultLists = new ArrayList<>();
        if (lists.size() == 0) {
            resultLists.add(new ArrayList<String>());
            return resultLists;
        } else {
            List<String> firstList = lists.get(0);
            List<List<String>> remainingLists = cartesianProduct(lists.subList(1, lists.size()));
            for (String condition : firstList) {
                for (List<String> remainingList : remainingLists) {
                    ArrayList<String> resultList = new ArrayList<String>();
                    resultList.add(condition);
                    resultList.addAll(remainingList);
                    resultLists.add(resultList);
                }
            }
        }
        return resultLists;
    }

    /**
     * Duplicates are merged through a HashSet, so output order is not fixed. "a1,b2" and "a3,b2"
     * both become "a,b".
     */
    private List<String> stripDigits(List<String> combinations) {
        final HashSet<String> valuesSet = new HashSet<>();
        String value;
        for (int i = 0; i < combinations.size(); i++) {
            value = combinations.get(i);
            value = value.replaceAll("\\d", "");
            if (!valuesSet.contains(value)) {
                valuesSet.add(value);
            }
        }
        return new ArrayList<>(valuesSet);
    }

    /**
     * Returns null if any character is missing from charMap. With "X" mapped to [p1, p2] and "Y"
     * to [q3], "XY" yields "p1,q3" and "p2,q3".
     */
    private List<String> expandKey(String key) {
        final List<List<String>> lists = new ArrayList<>();
        for (int i = 0; i < key.length(); i++) {
            final String character = Character.toString(key.charAt(i));
            if (!charMap.containsKey(character)) {
                // Not a character we support
                return null;
            }
            lists.add(charMap.get(character));
        }
        final List<List<String>> combinations = cartesianProduct(lists);
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < combinations.size(); i++) {
            values.add(TextUtils.join(",", combinations.get(i)));
        }
        return values;
    }

    public void clear() {
        exactIndex.clear();
        fuzzyIndex.clear();
    }

    public void add(String unicodeText) {
        // Texts rejected by AssistantUtils.containsIdeograph, or containing characters outside
        // charMap, are not indexed.
        if (!AssistantUtils.containsIdeograph(unicodeText)) return;

        final List<String> combinations = expandKey(unicodeText);
        if (combinations == null) return;

        // For exact matches, keys contain digits from character map
        for (int i = 0; i < combinations.size(); i++) {
            final String combination = combinations.get(i);
            List<String> matchingValues = exactIndex.get(combination);
            if (matchingValues == null) {
                matchingValues = new ArrayList<>();
                exactIndex.put(combination, matchingValues);
            }
            // Adding the same text twice lists it twice under each key.
            matchingValues.add(unicodeText);
        }

        // For fuzzy matches, keys are stripped of their digits
        final List<String> strippedCombinations = stripDigits(combinations);
        for (int i = 0; i < strippedCombinations.size(); i++) {
            final String combination = strippedCombinations.get(i);
            List<String> matchingValues = fuzzyIndex.get(combination);
            if (matchingValues == null) {
                matchingValues = new ArrayList<>();
                fuzzyIndex.put(combination, matchingValues);
            }
            matchingValues.add(unicodeText);
        }
    }

    /**
     * Deletes every copy of name under every key. Keys left with an empty list are dropped, so
     * find does not return empty lists.
     */
    public void remove(String name) {
        Iterator<Map.Entry<String, List<String>>> it = exactIndex.entrySet().iterator();
        while (it.hasNext()) {
            final List<String> list = it.next().getValue();
            Iterator<String> it2 = list.iterator();
            while (it2.hasNext()) {
                if (it2.next().equals(name)) {
                    it2.remove();
                }
            }
            if (list.size() == 0) {
                it.remove();
            }
        }
        it = fuzzyIndex.entrySet().iterator();
        while (it.hasNext()) {
            final List<String> list = it.next().getValue();
            Iterator<String> it2 = list.iterator();
            while (it2.hasNext()) {
                if (it2.next().equals(name)) {
                    it2.remove();
                }
            }
            if (list.size() == 0) {
                it.remove();
            }
        }
    }

    /**
     * Returns the index's own list for the first matching key, not a copy. It returns null for
     * unsupported characters or no match. When several fuzzy keys match, HashSet order decides
     * which list is returned.
     */
    public List<String> find(String text) {
        final List<String> exactCombinations = expandKey(text);
        if (exactCombinations == null) return null;
        for (int i = 0; i < exactCombinations.size(); i++) {
            final String combination = exactCombinations.get(i);
            final List<String> joinedList = exactIndex.get(combination);
            if (joinedList != null) return joinedList;
        }
        final List<String> strippedCombinations = stripDigits(exactCombinations);
        for (int i = 0; i < strippedCombinations.size(); i++) {
            final String combination = strippedCombinations.get(i);
            final List<String> joinedList = fuzzyIndex.get(combination);
            if (joinedList != null) return joinedList;
        }
        return null;
    }
}
