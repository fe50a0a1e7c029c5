/*
 * Subclasses AbstractFilterableListDataProvider with a fixed list of four names and filters them
 * with FilterQueryMatcher on first and last name. Each filterData or refilter call is followed by
 * waitForLoaded, which runs the main looper until the listener's loaded count moves. The result is
 * then read back item by item through getItemsCount and getItemAt.
 */
package com.lanvino.common.uireusable.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list search as the buddy and contact lists run it: the query is applied on the filter's
 * worker thread, each query word must start one of an item's names, and the listeners hear of
 * the result on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterableListDataProviderTest {

    /**
     * Upper bound for one wait; once it passes, the loop ends and the assertions after it fail
     * instead of hanging.
     */
    private static final long TIMEOUT_MS = 5000;

    /** Names as "first last", matched the way the buddy list matches them. */
    private static class NamesProvider extends AbstractFilterableListDataProvider<String> {

        @NonNull
        @Override
        protected List<String> provideFullDataSet() {
            return Arrays.asList("John Smith", "Joan Smithers", "Mary Johnson", "Bob Stone");
        }

        @NonNull
        @Override
        protected List<String> provideFilteredDataSet(@NonNull List<String> fullDataSet, @NonNull String query) {
            FilterQueryMatcher matcher = new FilterQueryMatcher(query);
            List<String> result = new ArrayList<>();
            for (String name : fullDataSet) {
                // Every entry has exactly one space, so parts always has two elements.
                String[] parts = name.split(" ");
                if (matcher.isMatch(parts[0], parts[1])) {
                    result.add(name);
                }
            }
            return result;
        }
    }

    private static class Listener implements IFilterableDataProvider.DataProviderListener {
        /**
         * Counts onDataLoading calls; one filter run gives one call.
         */
        int loading;
        int loaded;

        @Override
        public void onDataLoading() {
            loading++;
        }

        @Override
        public void onDataLoaded(boolean isCancelled) {
            loaded++;
        }
    }

    private static void filterAndWait(NamesProvider provider, Listener listener, String query) {
        // The count is taken before filterData, so a result that is published quickly is not
        // missed.
        int before = listener.loaded;
        provider.filterData(query);
        waitForLoaded(listener, before);
    }

    /** The filter works on its own thread and publishes on the main looper. */
    private static void waitForLoaded(Listener listener, int before) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Stops on the first change of loaded or at the deadline, whichever comes first.
        while (listener.loaded == before && System.currentTimeMillis() < end) {
            // Idling the main looper delivers listener calls posted from the filter thread; the
            // sleep gives that thread time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void everyQueryWordMustStartAName() {
        NamesProvider provider = new NamesProvider();
        Listener listener = new Listener();
        provider.attachWeakListener(listener);

        // "jo" starts John and Joan and "smith" starts Smith and Smithers, so both names match
        // both words; Mary Johnson fails on "smith".
        filterAndWait(provider, listener, "jo smith");

        assertEquals(Arrays.asList("John Smith", "Joan Smithers"), itemsOf(provider));
        assertEquals("jo smith", provider.getSearchQuery());
        // One filter run notifies loading once and loaded once.
        assertEquals(1, listener.loading);
        assertEquals(1, listener.loaded);

        filterAndWait(provider, listener, "JOHN");
        // Case is ignored, and a word matches the start of any name ("Johnson" too); "ohn" inside
        // a name is no match.
        assertEquals(Arrays.asList("John Smith", "Mary Johnson"), itemsOf(provider));

        filterAndWait(provider, listener, "ohn");
        // No name starts with "ohn", so the filtered list is empty.
        assertTrue(provider.isEmpty());
    }

    @Test
    public void anEmptyQueryGivesTheFullListAndRefilterRepeatsTheLastQuery() {
        NamesProvider provider = new NamesProvider();
        Listener listener = new Listener();
        provider.attachWeakListener(listener);

        filterAndWait(provider, listener, "stone");
        assertEquals(Arrays.asList("Bob Stone"), itemsOf(provider));

        int loaded = listener.loaded;
        // refilter takes no query and runs the stored one again; the wait uses the count from
        // before the call.
        provider.refilter();
        waitForLoaded(listener, loaded);
        assertEquals(Arrays.asList("Bob Stone"), itemsOf(provider));

        // An empty query matches every name, and the stored query becomes empty too.
        filterAndWait(provider, listener, "");
        assertEquals(4, provider.getItemsCount());
        assertEquals("", provider.getSearchQuery());
    }

    private static List<String> itemsOf(NamesProvider provider) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < provider.getItemsCount(); i++) {
            items.add(provider.getItemAt(i));
        }
        return items;
    }
}
