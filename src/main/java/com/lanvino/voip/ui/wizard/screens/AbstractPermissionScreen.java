/*
 * Shared base for the permission-layout wizard pages: on creation it pulls every text and logo
 * from the presenter into the injected views. It offers fadeRightButton and the clickable check
 * box and buttons to subclasses, which decide in onClick what each press does.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.presenters.AbstractPermissionPresenter;

/**
 * Base of the wizard pages that use wizard_permission_layout: fills the logo, title, description
 * and button labels from the presenter. Subclasses handle the clicks.
 */
public abstract class AbstractPermissionScreen<Presenter extends AbstractPermissionPresenter> extends AbstractWizardScreen<Presenter> {

    @InjectView(R.id.wizard_logo)
    protected ImageView mLogo;

    @InjectView(R.id.wizard_small_logo)
    protected ImageView mSmallLogo;

    @InjectView(R.id.wizard_title)
    protected TextView mTitle;

    @InjectView(R.id.wizard_desc)
    protected TextView mDescription;

    /**
     * Marked clickable so that taps reach the subclass's onClick, where the permission pages fade
     * the right button.
     */
    @Clickable
    @InjectView(R.id.wizard_dont_ask_again)
    protected CheckBox mCheckBox;

    @Clickable
    @InjectView(R.id.wizard_button_left)
    protected Button mLeftButton;

    @Clickable
    @InjectView(R.id.wizard_button_right)
    protected Button mRightButton;

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Texts and logos are read once, after the base onCreate; later changes in the presenter
        // are not shown.
        setLogo(mLogo, getPresenter().getLogo());
        setLogo(mSmallLogo, getPresenter().getSmallLogo());
        mTitle.setText(getPresenter().getTittle());
        mDescription.setText(getPresenter().getDescription());
        mLeftButton.setText(getPresenter().getLabelLeft());
        mRightButton.setText(getPresenter().getLabelRight());
    }

    /**
     * Checking "don't ask again" leaves only the left button: the right one is disabled and faded.
     */
    protected void fadeRightButton(boolean fade) {
        mRightButton.setEnabled(!fade);
        // Disabled and faded together, so the button both looks and acts inactive; unchecking the
        // box restores full alpha and enables it again.
        mRightButton.setAlpha(fade ? Companion.getFADED_ALPHA() : Companion.getFULL_ALPHA());
    }

    private void setLogo(ImageView view, int logo) {
        // A logo of 0 hides the view entirely; a non-zero id only sets the image and leaves
        // visibility as the layout defines it.
        if (logo == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setImageResource(logo);
        }
    }
}
