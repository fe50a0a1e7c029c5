/*
 * Builds ArrayAdapters of plain strings for spinners, optionally colouring the closed spinner's
 * item from two colour settings. The coloured variants read and decode both settings once, when
 * the adapter is built. A later setting change therefore shows only after the spinner is filled
 * again.
 */
package com.lanvino.common.customelements.internal;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;

/**
 * Fills spinners with texts and listens to their selection.
 */
public final class SpinnerUtils {

    /**
     * A selection listener that needs only {@link #onItemSelected}.
     */
    public abstract static class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

        /**
         * Nothing-selected events are ignored, leaving onItemSelected as the only abstract method.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private SpinnerUtils() {
    }

    public static void populateSpinner(@NonNull Spinner spinner, @NonNull String... items) {
        // Uses the platform's default layouts with no colouring. Items keep the varargs order, and
        // an empty call leaves the spinner empty.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Fills the spinner; its shown item takes the colour settings (text on background).
     */
    public static void populateSpinner(@NonNull Spinner spinner, @NonNull ESetting backgroundColor,
                                       @NonNull ESetting textColor, @NonNull String[] items) {
        populateSpinner(spinner, backgroundColor, textColor, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item, items);
    }

    /** The same, with the layouts of the shown item and of the drop-down items. */
    public static void populateSpinner(@NonNull Spinner spinner, @NonNull ESetting backgroundColor,
                                       @NonNull ESetting textColor, int itemLayout, int dropDownLayout, @NonNull String[] items) {
        Settings settings = Settings.get(spinner.getContext());
        final int background = Coloring.decodeColor(settings.getStr(backgroundColor));
        final int text = Coloring.decodeColor(settings.getStr(textColor));
        // Only getView is overridden, so the colours reach the shown item. Drop-down rows come
        // from getDropDownView and keep the layout's own look.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(), itemLayout, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(background);
                ((TextView) view).setTextColor(text);
                return view;
            }
        };
        adapter.setDropDownViewResource(dropDownLayout);
        spinner.setAdapter(adapter);
    }

    /**
     * A Spinner also reports its initial selection once laid out, so the listener may be called
     * before any user choice.
     */
    public static void setSpinnerListener(@NonNull Spinner spinner, @NonNull AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }
}
