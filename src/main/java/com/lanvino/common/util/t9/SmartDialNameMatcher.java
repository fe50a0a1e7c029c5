/*
 * Turns the query into dial-pad keys once in the constructor and compares candidates in the same
 * key form through toKey. matchesName splits a name into words and tries each word as the start of
 * the recursive matchFromWord, storing the ranges of the first success; numbers and addresses go
 * through matchesContinuous, which looks for the query as one run of keys.
 */
package com.lanvino.common.util.t9;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches a dial-pad query against names, numbers and softphone addresses. Letters count as
 * the digit of their dial-pad key (abc = 2 … wxyz = 9), accents are ignored.
 * <ul>
 * <li>A name matches when the query runs from the start of one of its words and, where that
 * word stops matching, goes on at the start of a later word: "jsmith" and "smi" match
 * "John Smith". The matched ranges are kept for {@link #getMatchPositions()}.</li>
 * <li>A number or softphone address matches when the query occurs in it, characters without a
 * key (spaces, dashes, brackets, dots …) skipped.</li>
 * </ul>
 * The positions of all matched rows of one query are collected by the caller in
 * {@link #getSmartDialMatchPositions()}.
 */
public class SmartDialNameMatcher {

    /**
     * Indexed by letter minus 'a': 's' is index 18 and maps to '7'.
     */
    private static final String KEYS = "22233344455566677778889999";

    private final String mQuery;
    private final List<SmartDialMatchPosition> mMatchPositions = new ArrayList<>();
    /**
     * Never written here; the getter returns this live map, so what callers put in stays with the
     * matcher.
     */
    private final Map<String, List<SmartDialMatchPosition>> mSmartDialMatchPositions = new HashMap<>();

    public SmartDialNameMatcher(@NonNull String query) {
        // Characters without a key are dropped from the query: "J.Sm" becomes "576"; a query with
        // no keyed character leaves mQuery empty and nothing matches.
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char key = toKey(query.charAt(i));
            if (key != 0) {
                keys.append(key);
            }
        }
        mQuery = keys.toString();
    }

    /** The dial-pad key of a character, or 0 for a character that has none. */
    private static char toKey(char c) {
        // NFD splits an accented letter into its base and a combining mark, so 'é' is read as 'e';
        // letters with no base in a-z get no key.
        char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
        base = Character.toLowerCase(base);
        if (base >= 'a' && base <= 'z') {
            return KEYS.charAt(base - 'a');
        }
        if ((base >= '0' && base <= '9') || base == '+' || base == '*' || base == '#') {
            return base;
        }
        return 0;
    }

    /** True if the name matches the query; the matched ranges of the name are then in {@link #getMatchPositions()}. */
    public boolean matchesName(@Nullable String name) {
        mMatchPositions.clear();
        if (name == null || mQuery.isEmpty()) {
            return false;
        }
        // The words: runs of characters that have a key.
        List<int[]> words = new ArrayList<>();
        int i = 0;
        while (i < name.length()) {
            if (toKey(name.charAt(i)) == 0) {
                i++;
                continue;
            }
            int start = i;
            while (i < name.length() && toKey(name.charAt(i)) != 0) {
                i++;
            }
            words.add(new int[]{start, i});
        }
        List<SmartDialMatchPosition> positions = new ArrayList<>();
        // Each word is a possible start and the first success wins; query "76" fails at "John" and
        // matches "Smith" in "John Smith".
        for (int w = 0; w < words.size(); w++) {
            if (matchFromWord(name, words, w, 0, positions)) {
                // Ranges are added innermost call first, so reversing puts them in name order.
                Collections.reverse(positions);
                mMatchPositions.addAll(positions);
                return true;
            }
        }
        return false;
    }

    /** Matches the query from queryIndex on, starting at word w; fills the positions last first. */
    private boolean matchFromWord(String name, List<int[]> words, int w, int queryIndex, List<SmartDialMatchPosition> positions) {
        int start = words.get(w)[0];
        int end = words.get(w)[1];
        int length = 0;
        while (queryIndex + length < mQuery.length() && start + length < end
                && toKey(name.charAt(start + length)) == mQuery.charAt(queryIndex + length)) {
            length++;
        }
        // The longest run first; the rest of the query goes on at the start of a later word.
        for (int k = length; k > 0; k--) {
            // Example: "jsmith" (keys 576484) on "John Smith" matches 1 key in "John", then the
            // remaining 5 in "Smith", giving [0, 1) and [5, 10).
            if (queryIndex + k == mQuery.length()) {
                positions.add(new SmartDialMatchPosition(start, start + k));
                return true;
            }
            // Later words may be skipped: for "John Adam Smith" and query "js", J matches at [0,
            // 1), "Adam" cannot continue and S matches at [10, 11).
            for (int next = w + 1; next < words.size(); next++) {
                if (matchFromWord(name, words, next, queryIndex + k, positions)) {
                    positions.add(new SmartDialMatchPosition(start, start + k));
                    return true;
                }
            }
        }
        // Ranges are added only on success, so failed branches leave the list untouched.
        return false;
    }

    /** The range of the number that the query matches, or null. */
    @Nullable
    public SmartDialMatchPosition matchesNumber(@Nullable String number) {
        return matchesContinuous(number);
    }

    /** The range of the softphone address that the query matches, or null. */
    @Nullable
    public SmartDialMatchPosition matchesSoftphone(@Nullable String softphone) {
        return matchesContinuous(softphone);
    }

    @Nullable
    private SmartDialMatchPosition matchesContinuous(@Nullable String text) {
        if (text == null || mQuery.isEmpty()) {
            return null;
        }
        StringBuilder keys = new StringBuilder();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char key = toKey(text.charAt(i));
            if (key != 0) {
                keys.append(key);
                indexes.add(i);
            }
        }
        int found = keys.indexOf(mQuery);
        if (found < 0) {
            return null;
        }
        // Example: "(555) 12-34" has keys "5551234" at indexes 1, 2, 3, 6, 7, 9, 10; query "123"
        // is found at 3, giving [6, 10), which spans the dash.
        return new SmartDialMatchPosition(indexes.get(found), indexes.get(found + mQuery.length() - 1) + 1);
    }

    /** The ranges of the name last matched by {@link #matchesName(String)}, as a new list. */
    @NonNull
    public List<SmartDialMatchPosition> getMatchPositions() {
        return new ArrayList<>(mMatchPositions);
    }

    /** The match ranges of the listed rows, by row key. */
    @NonNull
    public Map<String, List<SmartDialMatchPosition>> getSmartDialMatchPositions() {
        return mSmartDialMatchPositions;
    }
}
