/*
 * Backs the developer screen's iconized list with an in-memory list of random items and exposes it
 * through a live data-provider view that the screen's adapter reads. The screen calls initData
 * before binding, then removeItemAt and addItemAt to reorder rows, and doSettingsBenchmark when
 * the first row is tapped.
 */
package com.lanvino.voip.ui.main.settings.developer;

import com.lanvino.common.controller.accounts.core.registration.channels.public_push.PublicPushUtils;
import com.lanvino.common.controller.settings.core.utils.Benchmark;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DeveloperScreenPresenter extends AbstractPresenter {

    private static final String TAG = "DeveloperScreenPresenter";
    private List<IconizedListItem> mData = new LinkedList<>();
    /**
     * Reads mData on every call instead of copying it, so edits through addItemAt and removeItemAt
     * show at once; clean empties that same list.
     */
    private final ISimpleDataProvider<IconizedListItem> mDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            return mData != null ? mData.size() : 0;
        }

        @Override
        public IconizedListItem getItemAt(int position) {
            return mData.get(position);
        }

        @Override
        public void clean() {
            mData.clear();
        }
    };

    void initData() {
        // Yields 200 to 1199 items, since the random part truncates to 0..999.
        int size = (int) (Math.random() * 1000) + 200;
        int[] genericIconsIds = {
              R.drawable.ic_asterisk
            , R.drawable.ic_action_microphone
            , R.drawable.ic_company_logo
        };
        // Items are appended, so a second call adds to the existing list.
        for (int i = 0; i < size; i++) {
            // Each name is a random capital letter, the index and a floored random number below
            // 30000, which prints with a trailing .0 because it stays a double.
            String name =  DeveloperScreen.ALPHABET.charAt((int) Math.floor(Math.random() * DeveloperScreen.ALPHABET.length()))
                    + ") Random [" + i + "] - " + Math.floor(Math.random() * 30000);
            int id = genericIconsIds[(int) (Math.random() * genericIconsIds.length)];
            mData.add(new IconizedListItem(name, id));
        }
        // Sorting by name orders items by their leading letter; the first item is then relabelled
        // to match the screen's position 0 action.
        Collections.sort(mData, (o1, o2) -> o1.name.compareTo(o2.name));
        mData.get(0).name = "Settings benchmark";
    }

    ISimpleDataProvider<IconizedListItem> getDataProvider() {
        return mDataProvider;
    }

    public void addItemAt(int position, IconizedListItem listItem) {
        mData.add(position, listItem);
    }

    public void removeItemAt(int position) {
        mData.remove(position);
    }

    private Benchmark mSettingsBenchmark;
    /**
     * Round-trips a fixed JSON text through push body encryption and decryption with one key, then
     * logs at debug level whether the result equals the input.
     */
    public void doSettingsBenchmark() {
        String testText = "{ \"User\": \"username\", \"Pwd\": \"password\", \"Login\": true }";
        String testKey = "1234567890ABCDEF";
        String result = PublicPushUtils.decryptBody(PublicPushUtils.encryptBody(testText, testKey), testKey);
        Log.d(TAG, "123qwe Encryption test " + (testText.equals(result) ? "PASSED" : "FAILED"));
    }
}
