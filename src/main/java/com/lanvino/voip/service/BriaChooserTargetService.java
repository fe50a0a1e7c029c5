/*
 * Direct-share chooser target service for Android M and later that registers itself with the
 * entry-point tracker when created and answers every chooser query with an empty target list.
 */
package com.lanvino.voip.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Build;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class BriaChooserTargetService extends ChooserTargetService {

    private final String TAG = "BriaChooserTargetService";
    private final int NUMBER_OF_CONTACTS = 4;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
        EntryPointTracker.INSTANCE.track("BriaChooserTargetService");
    }

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        Log.d(TAG, "onGetChooserTargets()");
        // A new empty list is returned on each call, so the system chooser shows no direct-share
        // targets from this app.
        List<ChooserTarget> result = new ArrayList<>();
        ComponentName componentName = new ComponentName(getPackageName(), MainActivity.class.getCanonicalName());

        return result;
    }
}
