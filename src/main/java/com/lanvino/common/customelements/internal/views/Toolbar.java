/*
 * Extends the support Toolbar so it never saves or restores its view state, and drives an optional
 * spinner found by id after inflation. setSpinner installs a string adapter whose item views are
 * colored against the toolbar's background color and the brand color read from settings. It
 * registers the toolbar itself as the spinner's selection listener and then shows the spinner.
 * Each selection recolors the spinner's first child and is forwarded to the caller's listener. The
 * spinner methods dereference mSpinner, so they need onFinishInflate to have run first.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.List;

/**
 *  Customized android.support.v7.widget.Toolbar that does not save its state and
 *  offers a (deprecated) left spinner whose items are colored to contrast with
 *  the toolbar background color.
 */
public class Toolbar extends android.support.v7.widget.Toolbar implements AdapterView.OnItemSelectedListener
{
	private static final String TAG = "Toolbar";
    /**
     * Last value passed to setSpinnerVisible; updateSpinnerVisibility reads it to pick show or
     * hide.
     */
    private boolean mIsSpinnerVisible;
    /**
     * Null until onFinishInflate looks it up, and still null if the inflated layout has no view
     * with that id.
     */
    private Spinner mSpinner;
    /**
     * The caller's listener from setSpinner; the toolbar receives spinner events first and
     * forwards them here when it is non-null.
     */
    private AdapterView.OnItemSelectedListener mSpinnerListener;

    /**
     * Read from the shared BriaGraph instance on every call, so each recolor uses the brand color
     * currently in settings.
     */
    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    public Toolbar(Context context) {
		super(context);
        init();
    }

    public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Log.d(Toolbar.class.getSimpleName(), "Initializing customized Toolbar");

        // With both flags off, neither a direct save nor one started by the parent stores this
        // toolbar's state, so it comes back fresh after recreation.
        setSaveEnabled(false);
        setSaveFromParentEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated, which is the earliest point the spinner view can
        // be found.
        mSpinner = (Spinner)findViewById(R.id.screen_toolbar_left_spinner);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Deprecated
    public void setSpinnerVisible(boolean visible)  {
        mIsSpinnerVisible = visible;
        updateSpinnerVisibility();
    }

    @Deprecated
    private void updateSpinnerVisibility() {
        if(mIsSpinnerVisible) {
            showSpinner();
        }
        else {
            hideSpinner();
        }
        // Visibility and layout params may have changed, so the toolbar asks for a new layout and
        // a redraw.
        requestLayout();
        invalidate();
    }

    @Deprecated
    public void hideSpinner() {
        mSpinner.setVisibility(GONE);
    }

    @Deprecated
    public void showSpinner() {
        mSpinner.setVisibility(VISIBLE);
        // Anchors the spinner to the end side at full toolbar height, vertically centered,
        // replacing any params set by centerSpinner.
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        mSpinner.setLayoutParams(params);
    }

    @Deprecated
    public void centerSpinner() {
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // The spacing_small dimension is converted to whole pixels for the left margin.
        params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_small);
        mSpinner.setLayoutParams(params);
    }

    @Deprecated
    private Drawable makeSpinnerLayers(Drawable background, @ColorInt int currentColor, @ColorInt int currentBrandColor) {
        // The result depends only on this resource: the loaded layer drawable is returned as is,
        // whatever arguments are passed.
        LayerDrawable layers = (LayerDrawable)getResources().getDrawable(R.drawable.spinner_background);

        if (layers == null) {
            Log.d(TAG, "Spinner drawable can't be found! Not coloring the background..");
            return null;
        }

        return layers;
    }

	/**
	 * Recolors the background of the Spinner right now, using the current background color.
	 *
	 */
    @Deprecated
	public void recolorSpinner()
	{
		// Only a plain color background has a readable color; with any other background the
		// spinner is left untouched.
		if (this.getBackground() instanceof ColorDrawable)
		{
            int currentBackgroundColor = ((ColorDrawable) this.getBackground()).getColor();
            int currentBrandColor = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));

            Drawable gradientBackground = Coloring.createBackgroundDrawable(Color.TRANSPARENT, currentBrandColor);
            Drawable colored = makeSpinnerLayers(gradientBackground, currentBackgroundColor, currentBrandColor);
            mSpinner.setBackground(colored);
        }
	}

    /**
     * Colors the spinner item to correspond to the given background color
     * @param currentColor background color the item is shown on
     */
    private void recolorSpinnerItem(@ColorInt int currentColor, @Nullable TextView spinnerItem, boolean isSquare) {
        if(spinnerItem == null) {
            return;
        }

        int currentBrandColor = Coloring.decodeColor(getSettings().getStr(ESetting.ColorBrandDefault));
        // The text color is chosen by Coloring to contrast with the background the item sits on.
        int currentTextColor = Coloring.getContrastColor(currentColor);

        Drawable gradientBackground = Coloring.createBackgroundDrawable(currentColor, currentBrandColor);
        ColorStateList textStates = Coloring.createContrastStateColors(currentTextColor, currentBrandColor);

        // A non-square item, the selected view in the toolbar, gets the gradient and contrast text
        // states. A square item, the adapter's view, gets only the layer drawable and keeps its
        // layout's text color.
        if(isSquare == false) {
            spinnerItem.setBackground(gradientBackground);
            spinnerItem.setTextColor(textStates);
        }
        else {
            spinnerItem.setBackground(makeSpinnerLayers(gradientBackground, currentColor, currentBrandColor));
        }
    }

    //-----------------------------------------------------------
    // Listener to Spinner selection
    //-----------------------------------------------------------

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Treats the spinner's first child as the selected item and casts it to TextView; any
        // other view type throws ClassCastException.
        TextView selectedItem = (TextView)parent.getChildAt(0);

        if(getBackground() instanceof ColorDrawable)
            recolorSpinnerItem(((ColorDrawable) this.getBackground()).getColor(), selectedItem, false);

        if(mSpinnerListener != null)
            mSpinnerListener.onItemSelected(parent, view, position, id);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        if(mSpinnerListener != null)
            mSpinnerListener.onNothingSelected(parent);
    }

    //-----------------------------------------------------------
    // Auto-coloring Adapter for a Spinner
    //-----------------------------------------------------------

    /**
     * Set the list of choices shown in the spinner
     * @param context The current Context object
     * @param aStringList A list of string choices to display
     */
    @Deprecated
    public void setSpinner(@NonNull Context context,
                                   @NonNull List<String> aStringList,
                                   @NonNull AdapterView.OnItemSelectedListener aSpinnerListener) {
        // Stored before the empty check, so the new listener takes effect even when an empty list
        // leaves the spinner unchanged.
        mSpinnerListener = aSpinnerListener;

        if(aStringList.isEmpty())
            return;

        @ColorInt final int backColor;

        // Any background that is not a plain color falls back to white for the contrast
        // calculation; the value is captured as final for the adapter.
        if (this.getBackground() instanceof ColorDrawable) {
            backColor = ((ColorDrawable) this.getBackground()).getColor();
        }
        else
            backColor = Color.WHITE;

        // If we have at least one choice, show the spinner

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.toolbar_spinner_item, aStringList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Coloring item

                View view =  super.getView(position, convertView, parent);
                // Runs on every getView, including recycled convertViews, so each reused item is
                // recolored for its new position.
                recolorSpinnerItem(backColor, (TextView)view, true);

                return view;
            }
        };

        // Styling dropdown items

        adapter.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown);
        mSpinner.setAdapter(adapter);
        // The toolbar registers itself so it can recolor the selected item before forwarding the
        // event to mSpinnerListener.
        mSpinner.setOnItemSelectedListener(this);

        // Makes the spinner visible and places it at the end side through showSpinner.
        setSpinnerVisible(true);
    }

    @Deprecated
    @Nullable
    public Spinner getSpinner() {
        // Null if called before onFinishInflate, or if the layout has no spinner with that id.
        return mSpinner;
    }
}
