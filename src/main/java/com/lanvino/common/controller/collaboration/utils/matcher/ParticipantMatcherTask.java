/*
 * Looks up one participant on a background thread and reports a ParticipantMatch through a
 * handler. run searches the buddies by XMPP JID and the contacts by SIP number, then picks a
 * display name and a circle-cropped photo before posting the result. Contact data wins over buddy
 * data, which wins over the fallback name given by the caller. Between steps it checks for thread
 * interruption and, if set, posts a match holding only the name found so far. After reporting,
 * clear drops the task's references to its key, context, handler and listener.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.BitmapUtils;
import com.lanvino.common.util.Log;

import java.io.InputStream;
import java.util.Collection;

public class ParticipantMatcherTask implements Runnable {
    private static final String TAG = "ParticipantMatcherTask";

    private Context mContext;
    private MatcherKey mKey;
    private Handler mHandler;
    private OnParticipantMatchedListener mListener;
    private String mFallbackName;

    private long mStartTime;
    private int mPhotoSize;

    public ParticipantMatcherTask(@NonNull MatcherKey key, @NonNull Context context, @NonNull Handler handler, @Nullable OnParticipantMatchedListener listener, @NonNull String fallbackName) {
        mKey = key;
        mContext = context;
        mHandler = handler;
        mListener = listener;

        mPhotoSize = context.getResources().getDimensionPixelSize(R.dimen.generic_thumbnail_size);
        mFallbackName = fallbackName;
    }

    @Override
    public void run() {
        // Interruption is checked before each slow step; an interrupted task still posts a result
        // with the best name known at that point, so the listener hears back even when the work is
        // cut short.
        if (Thread.currentThread().isInterrupted()) {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        startTimer();
        // Find buddy and contact info
        Collection<Buddy> buddies = BriaGraph.INSTANCE.getBuddies().getAllBuddies();
        Buddy buddy = ParticipantMatcherTaskKt.INSTANCE.tryFindBuddyByAddress(buddies, mKey.xmppJid);
        stopTimer("Buddy search for " + mKey.xmppJid);

        if (Thread.currentThread().isInterrupted()) {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        startTimer();
        // A null SIP number becomes the string "null" here through String.valueOf. blockingGet
        // waits on the worker thread and returns null when the Maybe completes empty, meaning no
        // contact was found.
        Contact contact = BriaGraph.INSTANCE.getContactsApi().getContact().byNumber(String.valueOf(mKey.sipNumber)).asMaybe().blockingGet();
        stopTimer("Contact search for " + mKey.sipNumber);

        if (Thread.currentThread().isInterrupted()) {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }

        Bitmap photo = null;
        // Load buddy photo
        if (Thread.currentThread().isInterrupted()) {
            notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
            clear();
            return;
        }
        // Name priority, traced: with fallback "Guest", a buddy name "  Desk  " gives "Desk"; a
        // contact name of only spaces leaves it at "Desk", while a non-blank contact name replaces
        // it.
        String newName = mFallbackName;
        if (buddy != null) {
            Log.d(TAG, "Checking buddy display name and buddy photo: " + buddy.getDisplayName());
            if(buddy.getDisplayName() != null && !buddy.getDisplayName().trim().isEmpty()) {
                newName = buddy.getDisplayName().trim();
            }

            if(buddy.getAvatarIcon() != null) {
                // The buddy avatar stays only if the contact does not yield a photo of its own.
                photo = BitmapUtils.INSTANCE.cropToCircle(buddy.getAvatarIcon());
            }
        }

        // Load contact photo
        if (Thread.currentThread().isInterrupted()) {
            notifyMatcherListener(new ParticipantMatch(mKey, newName));
            clear();
            return;
        }
        if (contact != null) {
            Log.d(TAG, "Checking contact display name and contact photo: " + contact.getDisplayName());
            if(contact.getDisplayName() != null && !contact.getDisplayName().trim().isEmpty()) {
                newName = contact.getDisplayName().trim();
            }

            if (Thread.currentThread().isInterrupted()) {
                notifyMatcherListener(new ParticipantMatch(mKey, newName));
                clear();
                return;
            }
            startTimer();
            // The contact photo is cropped to a circle as it is mapped; an empty Maybe gives null,
            // and the buddy's photo is then kept.
            Bitmap contactPhoto = contact.getPhotoAsMaybe(mContext).map(bitmap -> BitmapUtils.INSTANCE.cropToCircle(bitmap)).blockingGet();
            stopTimer("Contact photo loading");
            photo = contactPhoto != null ? contactPhoto : photo;
        }

        if (Thread.currentThread().isInterrupted()) {
            notifyMatcherListener(new ParticipantMatch(mKey, newName));
            clear();
            return;
        }

        Log.d(TAG, "Constructing new match info for " + mFallbackName);
        // The full match carries the contact and buddy found, either of which may be null, plus
        // the chosen name and photo.
        notifyMatcherListener(new ParticipantMatch(contact, buddy, newName, photo, mKey));
        clear();
    }

    private void notifyMatcherListener(@NonNull ParticipantMatch match) {
        // The listener is copied into a local because clear runs right after this call and nulls
        // mListener, possibly before the posted runnable executes on the handler's thread.
        final OnParticipantMatchedListener listener = mListener;
        // After clear the handler is null, so a later call posts nothing.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onParticipantMatched(match);
                    }
                }
            });
        }
    }

    private Bitmap loadContactThumbnail(Uri contactPhotoUri) {
        Log.d(TAG, "Starting contact photo loading");
        Bitmap bitmap;

        try {
            InputStream stream = mContext.getContentResolver().openInputStream(contactPhotoUri);

            if (stream != null) {
                Log.d(TAG, "Contact photo: decoding stream");
                bitmap = BitmapFactory.decodeStream(stream);
                // A stream that decodes to no image is turned into an exception so it takes the
                // same logging path as a failure to open; any failure ends in a null return.
                if (bitmap == null)
                    throw new Exception("Photo stream loading failed, photo is null");

                return BitmapUtils.INSTANCE.cropToCircle(bitmap);
            }
        } catch (Exception e) {
            Log.d(TAG, "Contact photo thumbnail not loaded " + contactPhotoUri + ": " + e.toString());
        }

        Log.d(TAG, "Contact photo not loaded due to an error");
        return null;
    }

    public Bitmap getCircleBitmap(Bitmap srcBitmap) {
        if(srcBitmap == null) {
            return null;
        }
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Path path = new Path();
        // The circle is centred on the bitmap and sized by its shorter side. For 100x80 pixels the
        // centre is (49.5, 39.5) and the radius is 40, so the longer side is trimmed at both
        // edges.
        path.addCircle(((float) width - 1) / 2,
                ((float) height - 1) / 2,
                (Math.min(((float) width),
                        ((float) height)) / 2),
                Path.Direction.CCW);
        // Clipping before drawing leaves every pixel outside the circle transparent in the
        // ARGB_8888 output.
        canvas.clipPath(path);
        canvas.drawBitmap(srcBitmap,
                new Rect(0, 0, srcBitmap.getWidth(),
                        srcBitmap.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        System.gc();
        return outputBitmap;
    }

    private void startTimer() {
        mStartTime = System.currentTimeMillis();
    }

    private void stopTimer(@NonNull String entity) {
        long endTime = System.currentTimeMillis();

        if (ClientConfig.get().isDebugMode()) {
            // Durations are logged only in debug mode; the timing itself runs either way.
            Log.d(TAG, entity + " took " + (endTime - mStartTime) + "ms");
        }

        // Resetting the start to the end time lets back-to-back stopTimer calls measure
        // consecutive intervals without a new startTimer.
        mStartTime = endTime;
    }

    private void clear() {
        // Drops references once the result is posted, so the finished task no longer holds the
        // context or the listener.
        mKey = null;
        mContext = null;
        mListener = null;
        mHandler = null;
        mFallbackName = null;
    }
}
