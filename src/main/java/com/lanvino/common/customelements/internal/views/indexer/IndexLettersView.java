/*
 * Builds a letter index over a data provider off the main thread and draws it as evenly spaced
 * letters. scheduleIndexing scans items on the light-work executor, then posts the result to the
 * view's thread. There the letter and position lists are replaced together and the finished
 * listener is told. A generation counter ties each result to its request, so only the latest
 * indexing lands. Touch and getPositionForHeight use the same equal slots that onDraw uses.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.ThreadExecutors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The strip of index letters beside a list. Indexing reads the list's items (those that are
 * {@link IndexedItem}s) in the background and finds where each letter starts; dragging along the
 * strip reports how far down it is (0 to 1), which {@link #getPositionForHeight} turns into the
 * position of the letter there.
 */
public class IndexLettersView extends View {

    public interface DragListener {

        /**
         * @param positionOffset how far down the strip the finger is, 0 (top) to 1 (bottom)
         */
        void onDrag(float positionOffset);
    }

    public interface FinishedListener {

        /**
         * @param tagLetterMap each letter and the position where it starts, in list order
         */
        void onFinished(@NonNull Map<Character, Integer> tagLetterMap);
    }

    private static final float TEXT_SIZE_SP = 11f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Parallel lists: the letter at index i starts at list position mPositions[i]. Both are
     * written only in the posted block, on the view's thread.
     */
    private final List<Character> mLetters = new ArrayList<>();
    private final List<Integer> mPositions = new ArrayList<>();
    @Nullable
    private DragListener mDragListener;
    @Nullable
    private FinishedListener mFinishedListener;
    /** Increased for every indexing started or stopped, so an outdated result is dropped. */
    private volatile int mGeneration;

    public IndexLettersView(Context context) {
        this(context, null);
    }

    public IndexLettersView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the 11 sp size follow the user's font scale.
        mPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setDragListener(@Nullable DragListener listener) {
        mDragListener = listener;
    }

    public void setFinishedListener(@Nullable FinishedListener listener) {
        mFinishedListener = listener;
    }

    /**
     * Indexes the provider's items in the background; the finished listener hears the result.
     */
    public void scheduleIndexing(@NonNull final ISimpleDataProvider<?> provider) {
        // A new generation makes any earlier indexing stop at its next item and drop its result.
        final int generation = ++mGeneration;
        ThreadExecutors.scheduleLightWork(() -> {
            final Map<Character, Integer> letters = new LinkedHashMap<>();
            int count = provider.getItemsCount();
            // The volatile read lets this background loop see a newer request and end early.
            for (int i = 0; i < count && generation == mGeneration; i++) {
                Object item = provider.getItemAt(i);
                if (item instanceof IndexedItem) {
                    char letter = ((IndexedItem) item).getIndexLetter();
                    // Only the first position per letter is kept, and LinkedHashMap keeps letters
                    // in list order. Items A, A, B, a non-indexed item, C give {A=0, B=2, C=4};
                    // skipped items still count as positions.
                    if (!letters.containsKey(letter)) {
                        letters.put(letter, i);
                    }
                }
            }
            post(() -> {
                // Checked again on the view's thread: a loop that ended early still posts, and a
                // newer request may arrive after the loop.
                if (generation != mGeneration) {
                    return;
                }
                mLetters.clear();
                mPositions.clear();
                for (Map.Entry<Character, Integer> entry : letters.entrySet()) {
                    mLetters.add(entry.getKey());
                    mPositions.add(entry.getValue());
                }
                invalidate();
                if (mFinishedListener != null) {
                    mFinishedListener.onFinished(letters);
                }
            });
        });
    }

    /**
     * Drops the result of an indexing still running.
     */
    public void stopIndexing() {
        // The letters already shown stay; only the pending result is dropped.
        mGeneration++;
    }

    /**
     * The position where the letter shown at that height starts (0 when nothing is indexed).
     *
     * @param positionOffset 0 (top) to 1 (bottom)
     */
    public int getPositionForHeight(float positionOffset) {
        if (mPositions.isEmpty()) {
            return 0;
        }
        // Equal slices per letter. With positions [0, 2, 4], offset 0.5 gives index 1 and position
        // 2; offset 1.0 gives index 3, clamped to the last slot, position 4.
        int index = (int) (positionOffset * mPositions.size());
        index = Math.max(0, Math.min(mPositions.size() - 1, index));
        return mPositions.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetters.isEmpty()) {
            return;
        }
        // The same slicing as getPositionForHeight. A 300 px height with 3 letters gives 100 px
        // slots, with letters centred at 50, 150 and 250, so a touch maps to the letter drawn
        // there.
        float slot = (float) getHeight() / mLetters.size();
        float x = getWidth() / 2f;
        for (int i = 0; i < mLetters.size(); i++) {
            // ascent is negative, so subtracting the mean of descent and ascent places the
            // baseline that centres the glyph in its slot.
            float y = slot * i + slot / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(mLetters.get(i)), x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The height check avoids dividing by zero before layout. Returning true keeps the
                // move events coming even without a listener.
                if (mDragListener != null && getHeight() > 0) {
                    // Clamped because the finger may leave the strip while dragging: y 360 on a
                    // 300 px strip gives 1.
                    float offset = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                    mDragListener.onDrag(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
