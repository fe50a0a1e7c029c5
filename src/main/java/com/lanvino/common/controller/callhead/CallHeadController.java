/*
 * Shows each active call as a small floating window drawn over other applications, and lets the
 * user drag a head onto a hang-up target to end that call. The calls listener drives everything: a
 * new call inflates a head and adds it to the window manager, an update refreshes its status badge
 * and dimming, and an end removes it. Each head's view id is its call id, which keys the head map,
 * the pending photo lookups, hang-up requests and click callbacks. Contact photos load
 * asynchronously, are cropped to a shadowed circle and are applied on the main thread only if the
 * head is still attached. The touch listener moves heads, shows the hang-up target while dragging
 * and reports short taps to registered observers.
 */
package com.lanvino.common.controller.callhead;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.util.SparseArrayCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Shows calls as floating windows (call heads) that stay visible over other applications.
 */
public class CallHeadController {

    private static final String TAG = "CallHeadController";

    /**
     * Returned by getCallHeadState for a missing or ended call; getStatusIcon maps it to a
     * transparent drawable, so the head shows no badge.
     */
    private static final int INVALID = -1;

    private static final int STATE_IN_CALL = 0;
    private static final int STATE_INCOMING_CALL = 1;
    private static final int STATE_OUTGOING_CALL = 2;
    private static final int STATE_HELD_CALL = 3;
    private static final int STATE_VIDEO = 4;
    private static final int STATE_CONFERENCE = 5;
    private static final int STATE_HELD_CONFERENCE = 6;

    /**
     * Source-retention int annotation, so lint can check that only these state constants flow into
     * getStatusIcon; there is no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_IN_CALL, STATE_INCOMING_CALL, STATE_OUTGOING_CALL, STATE_HELD_CALL, STATE_VIDEO, STATE_CONFERENCE, STATE_HELD_CONFERENCE})
    @interface CallHeadState {
    }

    private static final float ALPHA_DIMMED = 0.4F;
    private static final float ALPHA_OPAQUE = 1.0F;

    /**
     * Semi-transparent shadow color
     */
    private static final int SHADOW_COLOR = 0x90000000;

    /**
     * Head size in pixels
     */
    private int mHeadSize;

    /**
     * Shadow radius in pixels
     */
    private int mShadowRadius;

    /**
     * True while mHangupView is added to the window manager; showHangupView and hideHangupView use
     * it so the view is never added or removed twice.
     */
    private boolean mIsShowingHangup;
    /**
     * Visibility that newly added or updated heads should take; showCallHeads and hideCallHeads
     * set it, and onNewCall and onCallEnded can clear it.
     */
    private boolean mShowHeads;
    private final Context mContext;
    private WindowManager mWindowManager;

    /**
     * Head containers keyed by call id, which is also each container's view id.
     */
    private SparseArrayCompat<ViewGroup> mCallHeads = new SparseArrayCompat<>();
    /**
     * Created lazily on the first drag and reused for every later drag.
     */
    private ViewGroup mHangupView;

    private LayoutInflater mLayoutInflater;

    private final ISettings<ESetting> mSettings;
    private final IPhoneCtrlEvents mPhoneCtrl;
    private final ContactsApi mContactsApi;

    private SyncObservableDelegate<ICallHeadCtrlObserver> mObservers = new SyncObservableDelegate<>();

    /**
     * At most one pending contact photo lookup per call id; a new lookup for the same call
     * replaces the entry after the old one is disposed.
     */
    private SparseArrayCompat<Disposable> mAsyncOperations = new SparseArrayCompat<>();
    /**
     * Filtered, anti-aliased paint used to scale and draw the photo; also used to draw the cropped
     * photo over its shadow.
     */
    private Paint mBitmapPaint;
    /**
     * Fills with SHADOW_COLOR through an OUTER blur, so only a halo outside the circle is painted
     * and the photo area stays untouched.
     */
    private Paint mShadowPaint;

    public CallHeadController(@NonNull Context context, @NonNull ISettings<ESetting> settings, @NonNull IPhoneCtrlEvents phoneCtrl, @NonNull ContactsApi contactsApi) {
        mContext = context;
        mSettings = settings;
        mPhoneCtrl = phoneCtrl;
        mContactsApi = contactsApi;

        // Both sizes are in pixels and feed prepareCirclePhoto, the window size of each head and
        // the hang-up hit distance.
        mHeadSize = context.getResources().getDimensionPixelSize(R.dimen.call_head_size);
        mShadowRadius = context.getResources().getDimensionPixelSize(R.dimen.spacing_nano);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLayoutInflater = LayoutInflater.from(context);
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mBitmapPaint.setDither(false);
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowPaint.setColor(SHADOW_COLOR);
        // The blur radius equals the inset used in prepareCirclePhoto, so the halo fits inside the
        // head bitmap.
        mShadowPaint.setMaskFilter(new BlurMaskFilter(mShadowRadius, BlurMaskFilter.Blur.OUTER));
    }

    public void start() {
        // Forcing the setting off here makes checkCallHeadsSetting return false, so showCallHeads,
        // onNewCall and onCallUpdated all return early on a Chromebook.
        if (Utils.System.isChromebook(mContext)) {
            mSettings.set(ESetting.UseCallHeads, false);
        }
        Log.i(TAG, "Started CallHeadController");
        // Heads are created only through this listener, so start must run before any call events
        // are expected.
        mPhoneCtrl.getCallsApi().addListener(mCallsListener);
    }

    public void shutdown() {
        mPhoneCtrl.getCallsApi().removeListener(mCallsListener);
        // Disposing the pending lookups stops their callbacks from touching views after shutdown.
        cancelAllAsyncOperations();
        Log.i(TAG, "Destroyed CallHeadController");
    }

    /**
     * Disposes and forgets the lookup for one call; nothing happens if none is pending.
     */
    private void cancelAsyncOperation(int callId) {
        Disposable disposable = mAsyncOperations.get(callId);
        if (disposable != null) {
            disposable.dispose();
            mAsyncOperations.remove(callId);
        }
    }

    private void cancelAllAsyncOperations() {
        // Each disposed entry is nulled in place while iterating by index, so the size stays
        // stable during the loop; clear then empties the map.
        for (int i = 0; i < mAsyncOperations.size(); i++) {
            Disposable disposable = mAsyncOperations.valueAt(i);
            if (disposable != null) {
                disposable.dispose();
                mAsyncOperations.put(mAsyncOperations.keyAt(i), null);
            }
        }
        mAsyncOperations.clear();
    }

    public void showCallHeads() {
        Log.d(TAG, "showCallHeads()");
        // Without overlay permission or with the setting off, the flag stays as it was and no head
        // is touched.
        if (!BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays() || !checkCallHeadsSetting()) {
            return;
        }

        mShowHeads = true;
        for (int i = 0; i < mCallHeads.size(); i++) {
            mCallHeads.valueAt(i).setVisibility(View.VISIBLE);
        }
    }

    public void hideCallHeads() {
        Log.d(TAG, "hideCallHeads()");
        // The flag is cleared before the permission check, so heads added later still start hidden
        // even if no views can be changed now.
        mShowHeads = false;
        if (!BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays()) {
            return;
        }

        for (int i = 0; i < mCallHeads.size(); i++) {
            mCallHeads.valueAt(i).setVisibility(View.GONE);
        }
    }

    @CallHeadState
    private int getCallHeadState(@Nullable CallInfo callInfo) {
        if (callInfo == null || callInfo.getState() == CallInfo.ECallState.ENDED) {
            return CallHeadController.INVALID;
        }
        // Order decides precedence: hold on a conference wins over conference, conference wins
        // over incoming or outgoing, and those win over hold. For example, an incoming call that
        // is also on remote hold yields STATE_INCOMING_CALL, while a conference on local hold
        // yields STATE_HELD_CONFERENCE.
        if (callInfo.isConference() && (callInfo.isLocalHold() || callInfo.isRemoteHold())) {
            return STATE_HELD_CONFERENCE;
        } else if (callInfo.isConference()) {
            return STATE_CONFERENCE;
        } else if (callInfo.getState() == CallInfo.ECallState.INCOMING) {
            return STATE_INCOMING_CALL;
        } else if (callInfo.getState() == CallInfo.ECallState.OUTGOING) {
            return STATE_OUTGOING_CALL;
        } else if (callInfo.isLocalHold() || callInfo.isRemoteHold()) {
            return STATE_HELD_CALL;
        } else if (callInfo.isVideo() && callInfo.isSendingVideo()) {
            // Video counts only when the call is a video call and video is being sent; otherwise
            // an active call is STATE_IN_CALL.
            return STATE_VIDEO;
        } else {
            return STATE_IN_CALL;
        }
    }

    @NonNull
    private Drawable getStatusIcon(@CallHeadState int callHeadState) {
        @DrawableRes int iconResId;
        // Held calls and held conferences share one icon; any value outside the known states falls
        // to the transparent drawable.
        switch (callHeadState) {
            case STATE_CONFERENCE:
                iconResId = R.drawable.fab_conference_notification;
                break;
            case STATE_VIDEO:
                iconResId = R.drawable.fab_videocall_notification;
                break;
            case STATE_HELD_CONFERENCE:
            case STATE_HELD_CALL:
                iconResId = R.drawable.fab_onhold_notification;
                break;
            case STATE_IN_CALL:
                iconResId = R.drawable.fab_oncall_notification;
                break;
            case STATE_OUTGOING_CALL:
                iconResId = R.drawable.fab_outgoing_notification;
                break;
            case STATE_INCOMING_CALL:
                iconResId = R.drawable.fab_incoming_notification;
                break;
            case INVALID:
            default:
                iconResId = R.drawable.transparent;
                break;
        }
        return mContext.getResources().getDrawable(iconResId);
    }

    @NonNull
    private Bitmap prepareCirclePhoto(@NonNull Bitmap bitmap) {
        try {
            // The photo is first scaled to the full head size, then drawn again into the smaller
            // inset circle below.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, mHeadSize, mHeadSize, false);
            Bitmap output = Bitmap.createBitmap(mHeadSize, mHeadSize, Bitmap.Config.ARGB_8888);

            Bitmap croppedBitmap = Bitmap.createBitmap(mHeadSize, mHeadSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBitmap);
            Path path = new Path();

            Rect srcRect = new Rect(0, 0, mHeadSize, mHeadSize);
            // The photo circle is inset by the shadow radius on every side to leave room for the
            // halo. With mHeadSize 48 and mShadowRadius 4, dstRect spans 4 to 44, radius is 20 and
            // the center is (24, 24).
            Rect dstRect = new Rect(mShadowRadius, mShadowRadius, mHeadSize - mShadowRadius, mHeadSize - mShadowRadius);
            int radius = dstRect.width() / 2;

            path.addCircle(dstRect.centerX(), dstRect.centerY(), radius, Path.Direction.CCW);

            canvas.clipPath(path);
            canvas.drawBitmap(scaledBitmap, srcRect, dstRect, mBitmapPaint);

            // The alpha of the clipped circle becomes the mask for the shadow, so the shadow
            // follows the circle shape exactly.
            Bitmap shadow = croppedBitmap.extractAlpha();

            Canvas shadowCanvas = new Canvas(output);
            // Shadow is drawn first and the photo second so the photo sits on top of its blurred
            // halo.
            shadowCanvas.drawBitmap(shadow, srcRect, srcRect, mShadowPaint);
            shadowCanvas.drawBitmap(croppedBitmap, srcRect, srcRect, mBitmapPaint);

            // createScaledBitmap can hand back the input itself when no scaling is needed, and the
            // caller's bitmap must not be recycled.
            if (scaledBitmap != bitmap) {
                scaledBitmap.recycle();
            }
            shadow.recycle();
            croppedBitmap.recycle();
            return output;

        } catch (Exception e) {
            Log.e(TAG, "Error while cropping to circle", e);
        }
        // On any failure the uncropped input is returned, so callers always get a bitmap to show.
        return bitmap;
    }

    @NonNull
    private CallHeadViewHolder createCallHeadView(@NonNull CallInfo callinfo) {
        ViewGroup container = (ViewGroup) mLayoutInflater.inflate(R.layout.call_head_item, null, false);
        // The call id is used as the view id so touch handling and hang-up can recover the call
        // from the view alone.
        container.setId(callinfo.getCallId());
        container.setOnTouchListener(new CallHeadTouchListener());

        CallHeadViewHolder holder = new CallHeadViewHolder(container);
        holder.statusIcon.setImageDrawable(getStatusIcon(getCallHeadState(callinfo)));
        container.setTag(holder);

        // The default avatar is shown straight away so the head is never empty while the contact
        // photo loads.
        Drawable drawable = AndroidUtils.getDrawable(mContext, R.drawable.default_avatar);
        if (drawable instanceof BitmapDrawable) {
            holder.mainPhoto.setImageBitmap(prepareCirclePhoto(((BitmapDrawable) drawable).getBitmap()));
        } else {
            holder.mainPhoto.setImageDrawable(drawable);
        }

        // The contact is looked up on the io scheduler, its photo cropped on the computation
        // scheduler and the result applied on the main thread. When the direction equals 1 the
        // display name hint is passed as an empty string, otherwise the remote display name is
        // used. An empty Maybe leaves the default avatar in place.
        Disposable d = mContactsApi.getContact().byNumber(callinfo.getSearchData())
                .andDisplayName(callinfo.getDirection() == 1 ? "" : callinfo.getRemoteDisplayName())
                .asMaybe()
                .subscribeOn(Schedulers.io())
                .flatMap(source -> source.getPhotoAsMaybe(mContext))
                .observeOn(Schedulers.computation())
                .map(this::prepareCirclePhoto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outputBitmap -> {
                    // The head may have been removed before the lookup finishes; updateViewLayout
                    // on a view not attached to the window manager would fail, so the photo is
                    // only applied while attached.
                    if (holder.container.isAttachedToWindow()) {
                        holder.mainPhoto.setImageBitmap(outputBitmap);
                        mWindowManager.updateViewLayout(holder.container, holder.container.getLayoutParams());
                    } else {
                        Log.e(TAG, "CallHead [" + callinfo.toString() + "] not attached to window");
                    }
                }, t -> {
                    Log.e(TAG, "An error has occurred while fetching the contact bitmap", t);
                });

        // Stored by call id so onCallEnded and updateCallHeadView can dispose it.
        mAsyncOperations.put(callinfo.getCallId(), d);
        return holder;
    }

    private void updateCallHeadView(@NonNull CallHeadViewHolder holder, @NonNull CallInfo callInfo) {
        int state = getCallHeadState(callInfo);
        holder.statusIcon.setImageDrawable(getStatusIcon(state));
        // Held calls and held conferences are dimmed to ALPHA_DIMMED; any other state restores
        // full opacity. The new alpha only takes effect once updateViewLayout runs below.
        if (state == STATE_HELD_CALL || state == STATE_HELD_CONFERENCE) {
            ((WindowManager.LayoutParams) holder.container.getLayoutParams()).alpha = ALPHA_DIMMED;
        } else {
            ((WindowManager.LayoutParams) holder.container.getLayoutParams()).alpha = ALPHA_OPAQUE;
        }

        // Any earlier lookup for this call is disposed first, so a slower older result cannot
        // overwrite a newer photo.
        cancelAsyncOperation(callInfo.getCallId());

        Disposable d = mContactsApi.getContact().byNumber(callInfo.getSearchData())
                .andDisplayName(callInfo.getDirection() == 1 ? "" : callInfo.getRemoteDisplayName())
                .asMaybe()
                .subscribeOn(Schedulers.io())
                .flatMap(source -> source.getPhotoAsMaybe(mContext))
                .observeOn(Schedulers.computation())
                .map(this::prepareCirclePhoto)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outputBitmap -> {
                    try {
                        if (holder.container.isAttachedToWindow()) {
                            holder.mainPhoto.setImageBitmap(outputBitmap);
                            mWindowManager.updateViewLayout(holder.container, holder.container.getLayoutParams());
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "updateCallHeadView: Failed to update call head", t);
                    }
                }, t -> {
                    Log.e(TAG, "An error has occurred while fetching the contact bitmap", t);
                });

        mAsyncOperations.put(callInfo.getCallId(), d);
        // Pushes the alpha change to the window immediately, without waiting for the photo lookup.
        mWindowManager.updateViewLayout(holder.container, holder.container.getLayoutParams());
    }

    @NonNull
    private HangupViewHolder createHangupView() {
        ViewGroup viewgroup = (ViewGroup) mLayoutInflater.inflate(R.layout.call_head_hangup, null, false);
        HangupViewHolder holder = new HangupViewHolder(viewgroup);
        viewgroup.setTag(holder);
        return holder;
    }

    @NonNull
    private WindowManager.LayoutParams createCallHeadParams() {
        // Android O and later need TYPE_APPLICATION_OVERLAY for overlay windows; earlier versions
        // use the older system window types. FLAG_NOT_FOCUSABLE keeps key input with the app
        // underneath.
        WindowManager.LayoutParams params;

        // return parms according to Android version
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        params.windowAnimations = android.R.style.Animation_Translucent;
        params.gravity = Gravity.TOP | Gravity.START;
        // Heads are square windows of mHeadSize pixels.
        params.height = params.width = mHeadSize;

        // addCallHead puts the new head into mCallHeads before calling this, so the size already
        // counts it. The first head gets index 1; with two heads the index is 3, so y = margin + 3
        // * mHeadSize.
        int headIndex = 1;
        if (mCallHeads.size() > 1) {
            headIndex = 1 + mCallHeads.size();
        }
        params.x = mContext.getResources().getDimensionPixelSize(R.dimen.fab_margin);
        // x is the fab margin from the left edge, and y stacks heads downward from the top using
        // the same margin.
        params.y = params.x + params.height * headIndex;
        return params;
    }

    @NonNull
    private WindowManager.LayoutParams createHangupViewParams() {
        WindowManager.LayoutParams params;

        // return parms according to Android version
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        params.windowAnimations = android.R.style.Animation_InputMethod;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 100 density-independent pixels converted to pixels; at density 2.0 the strip is 200
        // pixels tall, across the full width at the bottom.
        params.height = Math.round(100 * mContext.getResources().getDisplayMetrics().density);
        return params;
    }

    private void addCallHead(@NonNull CallInfo callInfo) {
        // Inflating the head also starts its photo lookup.
        ViewGroup container = createCallHeadView(callInfo).container;
        // A new head follows the current show or hide state, so heads added while hidden stay
        // hidden until showCallHeads.
        container.setVisibility(mShowHeads ? View.VISIBLE : View.GONE);
        mCallHeads.put(container.getId(), container);
        // Layout params are built after the put so the stacking position counts this head.
        mWindowManager.addView(container, createCallHeadParams());
    }

    private void showHangupView() {
        // The hang-up strip is built once with its own layout params and reused across drags.
        if (mHangupView == null) {
            mHangupView = createHangupView().container;
            mHangupView.setLayoutParams(createHangupViewParams());
        }
        mHangupView.setVisibility(mShowHeads ? View.VISIBLE : View.GONE);

        // Adding a view that is already attached to the window manager is not allowed, so the flag
        // guards against a second add within one drag.
        if (!mIsShowingHangup) {
            mWindowManager.addView(mHangupView, mHangupView.getLayoutParams());
            mIsShowingHangup = true;
        }
    }

    private void hideHangupView() {
        // The icon is reset to idle before removal, so the next drag starts with the target
        // inactive.
        if (mIsShowingHangup) {
            ((HangupViewHolder) mHangupView.getTag()).hangupIcon.setImageResource(R.drawable.fab_hangup_idle);
            mWindowManager.removeView(mHangupView);
            mIsShowingHangup = false;
        }
    }

    private void notifyCallHeadHangup(@NonNull ViewGroup headContainer) {
        ((WindowManager.LayoutParams) headContainer.getLayoutParams()).windowAnimations = android.R.style.Animation_InputMethod;
        // Switches the head's exit animation and applies it now, so its removal in onCallEnded
        // animates that way; the view id passed to hangup is the call id.
        mWindowManager.updateViewLayout(headContainer, headContainer.getLayoutParams());
        mPhoneCtrl.getCallsApi().hangup(headContainer.getId());
    }

    private void fireOnHeadClicked(int callId, View view) {
        // Observers get the call id and the head view that was tapped.
        mObservers.notifyObservers(observer -> observer.onHeadClicked(callId, view));
    }

    private boolean checkCallHeadsSetting() {
        // Read on every check, so a setting change takes effect at the next call event or
        // showCallHeads.
        return mSettings.getBool(ESetting.UseCallHeads);
    }

    /**
     * Keeps the head's image views; stored as the container's tag so onCallUpdated can reach them
     * from the view.
     */
    private class CallHeadViewHolder {
        @NonNull
        ViewGroup container;
        @NonNull
        ImageView mainPhoto;
        @NonNull
        ImageView statusIcon;

        CallHeadViewHolder(@NonNull ViewGroup container) {
            this.container = container;
            this.mainPhoto = container.findViewById(R.id.call_head_item_photo);
            this.statusIcon = container.findViewById(R.id.call_head_item_status);
        }
    }

    /**
     * Stored as the hang-up view's tag; the touch listener reads its hit state from there.
     */
    private class HangupViewHolder {
        @NonNull
        ViewGroup container;
        @NonNull
        ImageView hangupIcon;
        /**
         * True while the dragged finger is within mHeadSize pixels of the hang-up icon's center;
         * read on release to decide whether to hang up.
         */
        boolean isTouchingHangupIcon;

        HangupViewHolder(@NonNull ViewGroup container) {
            this.container = container;
            this.hangupIcon = (ImageView) container.findViewById(R.id.call_head_hangup_icon);
        }

        /**
         * location holds the icon's top-left screen position and is changed in place to its
         * center.
         */
        void updateTouchRegion(@Size(2) @NonNull int[] location, float rawX, float rawY) {
            // With the icon at (500, 1800) and 96 pixels square, the center becomes (548, 1848); a
            // finger at (560, 1860) is about 17 pixels away.
            location[0] += hangupIcon.getWidth() / 2;
            location[1] += hangupIcon.getHeight() / 2;

            double distance = Math.sqrt(Math.pow(location[0] - rawX, 2) + Math.pow(location[1] - rawY, 2));

            // The image is swapped only when the hit state changes, not on every move event.
            if (!isTouchingHangupIcon && distance < mHeadSize) {
                isTouchingHangupIcon = true;
                hangupIcon.setImageResource(R.drawable.fab_hangup_active);
            } else if (isTouchingHangupIcon && distance >= mHeadSize) {
                isTouchingHangupIcon = false;
                hangupIcon.setImageResource(R.drawable.fab_hangup_idle);
            }
        }
    }

    /**
     * Handles one head: a tap is a release under CLICK_TIME ms that travelled less than mHeadSize,
     * and a drag starts once travel exceeds the touch slop.
     */
    private class CallHeadTouchListener implements View.OnTouchListener {
        /**
         * Milliseconds; a press held this long or longer is not a click.
         */
        private static final int CLICK_TIME = 150;
        /**
         * These two values are passed to setSystemUiVisibility on press and on release
         * respectively.
         */
        private static final int STATUS_VISIBLE = 256 + 1;
        private static final int STATUS_INVISIBLE = 256;
        /**
         * TouchSlop is movement threshold in pixels
         */
        private int mTouchSlop;
        /**
         * Start of the current gesture, reset on ACTION_DOWN; seeded at construction so it always
         * holds a time.
         */
        private long mStartTime = System.currentTimeMillis();

        /**
         * Whether this touch sequence reached a movement threshold
         */
        private boolean mIsMoving;
        /**
         * Raw screen position where the gesture began; null until the first event.
         */
        private PointF mStartPoint;

        CallHeadTouchListener() {
            // Scaled to the device density, so the drag threshold is consistent across screens.
            mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        }

        private float distance(@NonNull PointF point, float rawX, float rawY) {
            return (float) Math.sqrt(Math.pow(point.x - rawX, 2) + Math.pow(point.y - rawY, 2));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every handled action returns true so the head keeps receiving the rest of the
            // gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartTime = System.currentTimeMillis();
                    mStartPoint = new PointF(event.getRawX(), event.getRawY());

                    v.setSystemUiVisibility(STATUS_INVISIBLE);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move can arrive without a preceding down, so the gesture start is taken
                    // from this event instead.
                    if (mStartPoint == null) {
                        mStartTime = System.currentTimeMillis();
                        mStartPoint = new PointF(event.getRawX(), event.getRawY());
                    }

                    // Crossing the slop is the only place the hang-up target is shown, so
                    // mHangupView is set whenever mIsMoving is true.
                    if (!mIsMoving && distance(mStartPoint, event.getRawX(), event.getRawY()) > mTouchSlop) {
                        mIsMoving = true;
                        showHangupView();
                    }
                    // The head is centered under the finger: with mHeadSize 48 and the finger at
                    // (300, 500), the window moves to (276, 476).
                    if (mIsMoving) {
                        ((WindowManager.LayoutParams) v.getLayoutParams()).x = Math.round(event.getRawX() - (mHeadSize / 2));
                        ((WindowManager.LayoutParams) v.getLayoutParams()).y = Math.round(event.getRawY() - (mHeadSize / 2));
                        mWindowManager.updateViewLayout(v, v.getLayoutParams());
                        // The icon's on-screen position is read fresh on each move and checked
                        // against the finger to update the hang-up hit state.
                        int[] location = new int[2];
                        ((HangupViewHolder) mHangupView.getTag()).hangupIcon.getLocationOnScreen(location);
                        ((HangupViewHolder) mHangupView.getTag()).updateTouchRegion(location, event.getRawX(), event.getRawY());
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Same guard as for moves, so the click test below always has a start point.
                    if (mStartPoint == null) {
                        mStartTime = System.currentTimeMillis();
                        mStartPoint = new PointF(event.getRawX(), event.getRawY());
                    }
                    v.setSystemUiVisibility(STATUS_VISIBLE);

                    // Elapsed time since the press; 120 ms counts as a click, 150 ms does not.
                    boolean isClick = (System.currentTimeMillis() - mStartTime) < CLICK_TIME;
                    // Travel is measured from the gesture start, so a drag that returns near where
                    // it began can still count as small.
                    boolean isSmallTravel = distance(mStartPoint, event.getRawX(), event.getRawY()) < mHeadSize;

                    mIsMoving = false;
                    if (isClick && isSmallTravel) {
                        // Posting defers observers until after this touch event is handled.
                        v.post(() -> {
                            fireOnHeadClicked(v.getId(), v);
                        });
                    }
                    // The hit flag is cleared before hanging up so the next gesture starts with
                    // the target inactive.
                    if (mHangupView != null && ((HangupViewHolder) mHangupView.getTag()).isTouchingHangupIcon) {
                        ((HangupViewHolder) mHangupView.getTag()).isTouchingHangupIcon = false;
                        notifyCallHeadHangup((ViewGroup) v);
                    }
                    // Runs on every release, whether or not a drag happened; it does nothing if
                    // the target was not shown.
                    hideHangupView();

                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    @SuppressLint("CheckResult")
    private final ICallsApiListener mCallsListener = new CallsApiAdapter() {

        @Override
        public void onNewCall(@NonNull CallInfo callInfo, boolean onlyCall) {
            if (!BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays() || !checkCallHeadsSetting()) {
                return;
            }

            // When this is the only call, heads start hidden. They become visible only after
            // showCallHeads is called.
            if (onlyCall) {
                mShowHeads = false;
            }

            // The CallInfo captured here is the one the head is built from, including its first
            // status icon.
            ThreadExecutors.scheduleForegroundWork(() -> addCallHead(callInfo));
        }

        @Override
        public void onCallEnded(@NonNull CallInfo callInfo, boolean isLast) {
            // The photo lookup is cancelled immediately, before the view removal is scheduled.
            cancelAsyncOperation(callInfo.getCallId());
            ThreadExecutors.scheduleForegroundWork(() -> {
                // When the last call ends the heads are marked hidden and the hang-up target is
                // removed, so the next first call starts hidden.
                if (isLast) {
                    mShowHeads = false;
                    hideHangupView();
                }
                // Ending runs without the permission and setting checks, so a head is removed even
                // if the setting was turned off after it was added.
                ViewGroup container = mCallHeads.get(callInfo.getCallId());
                mCallHeads.remove(callInfo.getCallId());
                if (container != null) {
                    // The tag and touch listener are cleared so the removed view no longer
                    // references the holder or handles touches.
                    container.setTag(null);
                    container.setOnTouchListener(null);
                    mWindowManager.removeView(container);
                }
            });
        }

        @Override
        public void onCallUpdated(@NonNull CallInfo callInfo) {
            if (!BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays() || !checkCallHeadsSetting()) {
                return;
            }
            ThreadExecutors.scheduleForegroundWork(() -> {
                ViewGroup container = mCallHeads.get(callInfo.getCallId());
                if (container != null) {
                    // Visibility is re-synced on every update, so a head catches up with
                    // showCallHeads or hideCallHeads calls it may have missed.
                    container.setVisibility(mShowHeads ? View.VISIBLE : View.GONE);
                    updateCallHeadView((CallHeadViewHolder) container.getTag(), callInfo);
                }
            });
        }
    };

    /**
     * Observers registered here receive head taps through fireOnHeadClicked.
     */
    public IObservable<ICallHeadCtrlObserver> getObservable() {
        return mObservers;
    }
}
