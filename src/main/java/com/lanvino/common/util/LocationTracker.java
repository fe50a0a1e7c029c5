/*
 * Fetches the device location through Google Play services and hands each fix to a
 * LocationCallback supplied by the caller. connect() starts the asynchronous client connection and
 * a location-settings check. Once the client is connected, onConnected calls requestLocation. That
 * method reuses a last known fix if it is under two minutes old; otherwise it subscribes to
 * balanced-power updates, which keep arriving until stopLocationUpdate or disconnect removes them.
 * Nothing is delivered without the fine location permission, and the context is held only weakly.
 */
package com.lanvino.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.ref.WeakReference;

public class LocationTracker implements
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "LocationTracker";

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private WeakReference<Context> mContextRef;
    /**
     * Receives every fix, both a reused last location and each streamed update.
     */
    private LocationCallback mLocationCallback;

    /**
     * 1000 * 60 * 2 = 120000 ms. requestLocation compares it against System.currentTimeMillis(),
     * so a cached fix is accepted only if it is at most two minutes old.
     */
    private long TWO_Min = 1000 * 60 * 2;
    /**
     * Request codes 9000 and 1 identify the two resolution flows when a result comes back to an
     * activity.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private int REQUEST_CHECK_SETTINGS = 1;


    private LocationSettingsRequest.Builder mbuilder;

    public LocationTracker(Context _context, LocationCallback callback) {
        mGoogleApiClient = new GoogleApiClient.Builder(_context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // setInterval takes milliseconds, so 5 * 1000 asks for updates about every five seconds.
        mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(
                5 * 1000);

        // Weak so the tracker does not keep the context alive; the reference can be cleared once
        // nothing else holds the context.
        mContextRef = new WeakReference<>(_context);
        mLocationCallback = callback;
    }

    @NonNull
    private Context getContext() {
        return mContextRef.get();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationCallback.handleNewLocation(location);
    }

    public interface LocationCallback {
        void handleNewLocation(Location location);
    }

    /**
     * GoogleApiClient.connect() returns before the connection is made. The outcome arrives later
     * through onConnected or onConnectionFailed, while the settings check is sent in this same
     * call.
     */
    public void connect() {
        mGoogleApiClient.connect();

         mbuilder =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        mbuilder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED is acted on; success and every other status code pass
                // with no action. The resolution dialog is shown over whichever activity
                // AbstractActivity reports as focused.
                switch (status.getStatusCode()){
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "RESOLUTION_REQUIRED");
                        try {
                            status.startResolutionForResult(AbstractActivity.getFocusedActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

    }

    /**
     * Updates are removed first because stopLocationUpdate acts only while the client is
     * connected. After disconnecting, that check would skip the removal.
     */
    public void disconnect() {
        stopLocationUpdate();
        mGoogleApiClient.disconnect();

    }


    public boolean isGoogleApiconnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Returns with no effect while the client is unconnected or the permission is missing, so a
     * call made before onConnected does nothing. onConnected calls this method again once the
     * client is connected.
     */
    public void requestLocation() {

        if(!isGoogleApiconnected()){
            return;
        }
        if (PermissionHandler.checkPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Example with TWO_Min = 120000: a fix taken 90000 ms ago passes and is delivered at
            // once. A fix taken 150000 ms ago, or a null fix, leads to an update subscription with
            // this tracker as the listener.
            if (location != null && location.getTime() >=
                    (System.currentTimeMillis() - TWO_Min)) {
                mLocationCallback.handleNewLocation(location);
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                        this);
                Log.i(TAG, "requestLocationUpdates");
            }
        }
    }

    /**
     * Does nothing while disconnected.
     */
    public void stopLocationUpdate(){
        if(isGoogleApiconnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            Log.i(TAG, "removeLocationUpdates");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Location services connected.");
        requestLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Google Play services can resolve some errors it detects.
        // If the error has a resolution, try sending an Intent to
        // start a Google Play services activity that can resolve
        // error.
        if (connectionResult.hasResolution() && getContext() instanceof Activity) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult((Activity) getContext(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else {
            // If no resolution is available, log the error code.
            Log.i(TAG, "Location services connection failed with code "
                    + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


}
