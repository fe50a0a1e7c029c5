/*
 * Drives a remote-debug connection screen: it turns the remote debug controller's connection
 * status into a ScreenData snapshot and signals the view with DATA_UPDATED. onCreate registers for
 * status callbacks only when the remote-debug feature setting is on, and onDestroy detaches under
 * the same condition. Subscription, status callbacks and button clicks all funnel into updateData.
 * The view reads the same mutable ScreenData instance after each event. When there is no network,
 * clicks instead fire SHOW_MESSAGE.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class HdaScreenPresenter extends AbstractPresenter implements IRemoteDebugCtrlObserver{

    private static final String TAG = "HdaScreenPresenter";

    /**
     * This holds mutable view state written only by updateData; outside code can only read it,
     * while the enclosing presenter sets the fields directly.
     */
    public static class ScreenData{
        private String mStatusText;
        private boolean mStatusTextVisible;
        private String mConnectionButtonText;
        private boolean mConnectionButtonEnabled;
        private int mConnectionButtonColor;
        private boolean mProgressBarVisible;

        public String getStatusText() {
            return mStatusText;
        }

        public boolean isStatusTextVisible() {
            return mStatusTextVisible;
        }

        public String getConnectionButtonText() {
            return mConnectionButtonText;
        }

        public boolean isConnectionButtonEnabled() {
            return mConnectionButtonEnabled;
        }

        public int getConnectionButtonColor() {
            return mConnectionButtonColor;
        }

        public boolean isProgressBarVisible() {
            return mProgressBarVisible;
        }
    }

    public enum Events implements IPresenterEventTypeEnum {
        DATA_UPDATED,
        SHOW_MESSAGE,
    }

    private NetworkModule mNetworkModule;

    /**
     * One instance is reused for the presenter's lifetime, and getScreenData returns this same
     * object, so its values change under any caller that keeps a reference.
     */
    private ScreenData mScreenData = new ScreenData();
    /**
     * This stays null until the first status callback; getLastStatusMessageText turns null into an
     * empty string.
     */
    private RemoteDebugStatusMessage mLastRemoteDebugStatusMessage;

    private ISettingsReader<ESetting> getSettings() { return BriaGraph.INSTANCE.getSettings(); }
    private RemoteDebugController getRemoteDebugController() { return BriaGraph.INSTANCE.getRemoteDebugController(); }


    /**
     * The navigation bar color setting is decoded to an int, and its contrast color is returned
     * for drawing over that bar.
     */
    public int getContrastColor() {
        final String colorNavbarStr = getSettings().getStr(ESetting.ColorNavBar);
        final int colorNavbar = Coloring.decodeColor(colorNavbarStr);
        return Coloring.getContrastColor(colorNavbar);
    }

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // Status callbacks are subscribed to only when the remote-debug feature is on; otherwise
        // the screen still refreshes on subscribe and on clicks.
        if (getSettings().getBool(ESetting.FeatureRemoteDebug)) {
            getRemoteDebugController().getObservable().attachWeakObserver(this);
        }
        // This must be set before connectionButtonClicked runs, which dereferences it without a
        // null check.
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // A fresh snapshot is pushed as soon as a view subscribes, so the view does not start from
        // the all-default ScreenData.
        updateData();
    }

    @Override
    @MainThread
    public void onDestroy() {
        super.onDestroy();
        if (getSettings().getBool(ESetting.FeatureRemoteDebug)) {
            getRemoteDebugController().getObservable().detachObserver(this);
        }
    }

    public void connectionButtonClicked(){
        // With no network, a message event fires and the controller is left untouched.
        if(mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE){
            firePresenterEvent(Events.SHOW_MESSAGE, getContext().getString(R.string.tNoInternetConnection));
            return;
        }

        // This toggles the connection: if connected it disconnects, otherwise it starts. The
        // updateData call right after reflects whatever status the controller reports at once,
        // e.g. CONNECTING disables the button and shows the progress bar.
        if(getRemoteDebugController().isConnected()){
            getRemoteDebugController().disconnect();
        }else{
            getRemoteDebugController().start();
        }
        updateData();
    }

    public String getScreenTitle(){
        return getString(R.string.tRemoteDebug);
    }

    @NonNull
    public ScreenData getScreenData() {
        return mScreenData;
    }

    @Override
    public void onStatusChanged(RemoteDebugStatusMessage aMsg, EHdaConnectionStatus aRemoteDebugStatus) {
        // The message is stored whatever its type, so a later refresh from a click can show it,
        // but only INFO messages trigger a refresh here.
        mLastRemoteDebugStatusMessage = aMsg;

        // refresh only for info-type messages, which can be shown to the user as status text
        if(mLastRemoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.INFO) {
            updateData();
        }
    }

    private String getLastStatusMessageText() {
        return (mLastRemoteDebugStatusMessage != null) ? mLastRemoteDebugStatusMessage.getMessage() : "";
    }

    private void updateData(){
        EHdaConnectionStatus connectionStatus = getRemoteDebugController().getCurrentConnectionStatus();

        // Each handled status sets all six fields. An unhandled status is only logged and leaves
        // the previous values, yet DATA_UPDATED still fires.
        switch (connectionStatus){
            case DISCONNECTED:
            case UNAUTHORIZED:
            case ERROR:
                // The status text is cleared but stays visible, so no earlier controller message
                // remains on screen.
                mScreenData.mStatusText = "";
                mScreenData.mStatusTextVisible = true;
                mScreenData.mConnectionButtonText = getString(R.string.tConnect);
                mScreenData.mConnectionButtonEnabled = true;
                mScreenData.mConnectionButtonColor = getResources().getColor(R.color.hda_button_disconnected_state);
                mScreenData.mProgressBarVisible = false;
                break;
            // These two states and DISCONNECTED_REMOTELY are the only ones that display the last
            // controller message.
            case CONNECTED_TO_CONSOLE:
            case READY_TO_CONNECT_TO_CONSOLE:
                mScreenData.mStatusText = getLastStatusMessageText();
                mScreenData.mStatusTextVisible = true;
                mScreenData.mConnectionButtonText = getString(R.string.tDisconnect);
                mScreenData.mConnectionButtonEnabled = true;
                mScreenData.mConnectionButtonColor = getResources().getColor(R.color.hda_button_connected_state);
                mScreenData.mProgressBarVisible = false;
                break;
            // While connecting, the button is disabled and grayed, the status text is hidden and
            // only the progress bar shows.
            case CONNECTING:
                mScreenData.mStatusText = "";
                mScreenData.mStatusTextVisible = false;
                mScreenData.mConnectionButtonText = getString(R.string.tConnect);
                mScreenData.mConnectionButtonEnabled = false;
                mScreenData.mConnectionButtonColor = getResources().getColor(R.color.gray_light);
                mScreenData.mProgressBarVisible = true;
                break;
            case DISCONNECTED_REMOTELY:
                mScreenData.mStatusText = getLastStatusMessageText();
                mScreenData.mStatusTextVisible = true;
                mScreenData.mConnectionButtonText = getString(R.string.tConnect);
                mScreenData.mConnectionButtonEnabled = true;
                mScreenData.mConnectionButtonColor = getResources().getColor(R.color.hda_button_disconnected_state);
                mScreenData.mProgressBarVisible = false;
                break;
            default:
                Log.d(TAG, "No actions defined for status: " + connectionStatus);
        }

        firePresenterEvent(Events.DATA_UPDATED);
    }
}
