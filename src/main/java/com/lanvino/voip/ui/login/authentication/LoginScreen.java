/*
 * Drives the login form for provisioning-based sign-in. onCreate fills the views from presenter
 * settings. onStart subscribes to the presenter and restores either the progress panel or the
 * fingerprint prompt, and onStop unsubscribes, so presenter events reach the screen only between
 * those two calls. Input from the fields, toggles and spinners goes through login() to the
 * presenter, which answers with LoginScreenEvents that onPresenterEvent turns into error text or
 * the progress panel. When text masking is on, the real username and password live in mUsername
 * and mPassword, which EditTextMasker callbacks to update() keep current. Click sequences on the
 * version label and logo switch two hidden options, and a five-second press on the login button
 * opens the send-log dialog.
 */
package com.lanvino.voip.ui.login.authentication;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.internal.SpinnerUtils;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.mdm.EditTextMasker;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Screen bound to the login_screen layout. One instance is both the touch listener for the login
 * button and the observer for both text maskers.
 */
@Layout(R.layout.login_screen)
public class LoginScreen

    extends AbstractScreen<LoginScreenPresenter>
    implements View.OnTouchListener, Observer
{
    private final static String TAG = "LoginScreen";
    
    /**
     * Dialog id passed to showDialog from the login-button long press and matched in createDialog
     * to build the send-log dialog.
     */
    private static final int DIALOG_SEND_LOG = 0x00D00101;

    /**
     * Six steps: three short clicks on the version label, then three long clicks on the logo.
     * Completing them sets mBackdoor1Active, which login() passes as the last argument to the
     * presenter.
     */
    private static final BackdoorAction[] BACKDOOR1_CLICK_SEQUENCE =
            new BackdoorAction[] { BackdoorAction.VERSION_SHORT_CLICK, BackdoorAction.VERSION_SHORT_CLICK,
                    BackdoorAction.VERSION_SHORT_CLICK, BackdoorAction.LOGO_LONG_CLICK, BackdoorAction.LOGO_LONG_CLICK,
                    BackdoorAction.LOGO_LONG_CLICK };

    /**
     * Three long clicks on the version label. Completing them turns on ignoring SSL certificate
     * validation in ClientConfig, but only in debug mode.
     */
    private static final BackdoorAction[] BACKDOOR2_CLICK_SEQUENCE =
            new BackdoorAction[] { BackdoorAction.VERSION_LONG_CLICK, BackdoorAction.VERSION_LONG_CLICK,
                    BackdoorAction.VERSION_LONG_CLICK };
    
    /**
     * Seconds the login button must stay pressed before the send-log dialog opens; the unit comes
     * from TimeUnit.SECONDS in onLongClick.
     */
    private static final long LOGIN_BUTTON_ACTION_LONG_PRESS_PERIOD = 5;

    /**
     * Tags given to each EditTextMasker; update() compares the observable's tag with these to
     * decide which unmasked copy to replace.
     */
    private static final String USERNAME_OBSERVABLE_TAG = "username";
    private static final String PASSWORD_OBSERVABLE_TAG = "password";
    /**
     * Bundle keys used by onSaveState and onRestoreState. USERNAME_UI_KEY has the same text as
     * USERNAME_OBSERVABLE_TAG, but the two are used in unrelated places.
     */
    private static final String USERNAME_UI_KEY = "username";
    private static final String PASSWORD_UI_KEY = "pass";
    private static final String REMEMBER_ME_UI_KEY = "rememberMe";
    private static final String SHOW_PASSWORD_UI_KEY = "showPassword";
    /**
     * Both error keys are written only while the error is visible. On restore, a missing
     * visibility key defaults to GONE, so the content key is then not read.
     */
    private static final String ERROR_MESSAGE_VISIBILITY_UI_KEY = "error_message_visibility";
    private static final String ERROR_MESSAGE_CONTENT_UI_KEY = "error_message_content";
    private static final String SERVER_URL_UI_KEY = "server_url";

    /**
     * Shows the version name; its short and long clicks are steps in the hidden sequences.
     */
    @Clickable
    @ColorView(fore = ESetting.ColorAboutText)
    @InjectView(R.id.login_screen_build_version)
    @LongClickable
    private TextView mBuildVersion;
    
    /**
     * A click starts login. A long click arms the send-log timer, and onTouch cancels that timer
     * when the finger lifts.
     */
    @Clickable
    @ColorView(back = ESetting.ColorBrandTint, tag = 17)
    @InjectView(R.id.login_screen_login)
    @LongClickable
    private Button mLoginButton;
    
    @Clickable
    @InjectView(R.id.login_screen_skip)
    @ColorView(back = ESetting.ColorAboutText, tag = 17)
    private Button mSkipButton;
    
    /**
     * Remember-me state is sent to the presenter on each click and passed again with every login.
     */
    @Clickable
    @InjectView(R.id.login_screen_keep_pass_check)
    private TwoStateImageView mRememberMeToggle;
    
    @InjectView(R.id.login_screen_error)
    private TextView mErrorMessage;
    
    @InjectView(R.id.login_screen_username)
    private EditText mUsernameField;
    
    @InjectView(R.id.login_screen_password)
    private EditText mPasswordField;
    
    @InjectView(R.id.login_screen_url)
    private EditText mUrlField;
    
    @InjectView(R.id.login_screen_server_spinner_container)
    private View mServerSpinnerContainer;
    
    @InjectView(R.id.login_screen_server_spinner)
    private Spinner mServerSpinner;
    
    @InjectView(R.id.login_screen_url_spinner)
    private Spinner mUrlSpinner;
    
    @InjectView(R.id.login_screen_spinner_container)
    private View mSpinnerContainer;
    
    @InjectView(R.id.login_screen_login_layout)
    private View mLoginLayout;
    
    @InjectView(R.id.login_screen_progress_layout)
    private View mProgressLayout;
    
    @Clickable
    @ColorView(fore = ESetting.ColorAboutText)
    @InjectView(R.id.login_screen_forgot_username)
    private TextView mForgottenUsernameLink;
    
    @Clickable
    @ColorView(fore = ESetting.ColorAboutText)
    @InjectView(R.id.login_screen_forgot_pass)
    private TextView mForgottenPasswordLink;
    
    /**
     * A click opens the about screen and counts as LOGO_SHORT_CLICK; a long click counts as
     * LOGO_LONG_CLICK.
     */
    @Clickable
    @InjectView(R.id.login_screen_logo)
    @LongClickable
    @ColorView(fore = ESetting.ColorAboutText, tag = 0)
    private ImageView mLogo;
    
    @Clickable
    @InjectView(R.id.login_screen_create_account)
    @ColorView(fore = ESetting.ColorAboutText)
    private TextView mCreateAccountLink;
    
    @Clickable
    @InjectView(R.id.login_screen_password_eye)
    private TwoStateImageView mShowPasswordToggle;
    
    @Clickable
    @InjectView(R.id.login_screen_login_with_different_account)
    @ColorView(fore = ESetting.ColorAboutText)
    private TextView mLoginWithDifferentAccountLabel;

    /**
     * Hidden when the fingerprint dialog applies, which removes the remember-me option from the
     * form.
     */
    @InjectView(R.id.login_screen_keep_pass_container)
    private FrameLayout mKeepPassContainer;

    @ColorView(fore = ESetting.ColorBrandTint)
    @InjectView(R.id.login_screen_progress_bar)
    private ProgressBar mProgressBar;

    @ColorView(fore = ESetting.ColorAboutText)
    @InjectView(R.id.login_screen_progress_text)
    private TextView mWaitingMessage;

    @ColorView(fore = ESetting.ColorAboutText)
    @InjectView(R.id.login_screen_keep_pass_label)
    private TextView mRememberMeLabel;

    /**
     * Positions reached in each hidden sequence. They are reset in onStart and at the start of
     * each login.
     */
    private int mBackdoor1ClickCounter;
    private int mBackdoor2ClickCounter;
    /**
     * Set by completing sequence one, cleared in onStart, and forwarded to every login call.
     */
    private boolean mBackdoor1Active;

    private double mLoginButtonTouchDownTime;
    /**
     * Pending send-log timer from a login-button long click; onTouch disposes it on release.
     */
    private Disposable delayedLongClickDisposable;
    
    /**
     * Gestures fed into processBackdoorAction. LOGO_SHORT_CLICK appears in neither sequence, so it
     * resets any sequence that is partway through.
     */
    private enum BackdoorAction{
    	VERSION_SHORT_CLICK,
    	VERSION_LONG_CLICK,
    	LOGO_SHORT_CLICK,
    	LOGO_LONG_CLICK
    }

    /**
     * Unmasked username and password used while masking is on. initiateTextMasking fills them from
     * the fields, and update() keeps them in step afterwards.
     */
    private String mUsername;
    private String mPassword;
    
    
    /**
     * Keeps the server spinner in step with typed URLs: after each edit, the presenter maps the
     * URL text to a spinner position.
     */
    private TextWatcher mUrlFieldTextWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
            mServerSpinner.setSelection(getPresenter().getSelectedProvisioningServerPosition(mUrlField.getText().toString()));
        }
    };

    /**
     * Fills every view from presenter settings once, before onStart runs loadState. The touch
     * listener is set here because the long-press timer started in onLongClick relies on onTouch
     * to cancel it.
     */
    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedState)
    {
        super.onCreate(savedState);
        updateViews();

        // releasing the login button cancels a pending long-press send-log action
        mLoginButton.setOnTouchListener(this);
    }

    /**
     * Handles results from the two dialog screens this screen opens, then always passes the
     * message on to the superclass.
     */
    @Override
    public void onNewMessage(@NonNull Bundle msg, @NonNull IScreenEnum sender)
    {
       if (sender == ELoginScreenList.PROFILE_LIST_SCREEN)
       {
           // A username key marks a chosen profile. A list-updated key only rechecks whether the
           // different-account label shows.
           if (msg.containsKey("ProfileListScreenUsername"))
           {
               handleProfileSelection(msg);
           }
           else if (msg.containsKey("ProfileListScreenListUpdated"))
           {
               updateLoginWithDifferentAccountLabelVisibility();
           }
       }
       else if (sender == ELoginScreenList.FINGERPRINT_AUTHENTICATION_SCREEN)
       {
           // An exit request shuts the presenter down. Otherwise the outcome decides between
           // logging in with the saved password and focusing the password field, and it is
           // reported to analytics either way.
           if (msg.getBoolean("EXIT_REQUESTED", false))
           {
               getPresenter().shutDown();
           }
           else
           {
               boolean signedIn = msg.getBoolean("FingerprintAuthenticationScreenAuthenticated", false);
               if (signedIn)
               {
                   // Passing the saved password makes login() skip the form's password, unless
                   // that saved value is empty; then it falls back to the field or the masked
                   // copy.
                   login(getPresenter().getSavedPassword());
               }
               else
               {
                   mPasswordField.requestFocus();
               }
               BIAnalytics.get().reportTouchIdLogin(signedIn);
           }
       }
        super.onNewMessage(msg, sender);
    }

    /**
     * Wraps the profile list and fingerprint screens in dialogs. The fingerprint dialog is not
     * cancelable, so a back press or an outside tap does not close it. Other screens go to the
     * superclass.
     */
    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screen, @NonNull Bundle args)
    {
        if (screen == ELoginScreenList.PROFILE_LIST_SCREEN)
        {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screen)
                    .style(4)
                    .bundle(args)
                    .build();
        }
        if (screen == ELoginScreenList.FINGERPRINT_AUTHENTICATION_SCREEN)
        {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screen)
                    .style(2)
                    .setCancelable(false)
                    .bundle(args)
                    .build();
        }
        return super.createDialogForResult(screen, args);
    }

    /**
     * Applies a selected profile only when it carries a server URL. The password is copied only
     * when no fingerprint dialog applies, and in that case remember-me is also switched off.
     */
    private void handleProfileSelection(Bundle data)
    {
        if (data == null)
        {
            return;
        }

        if (data.containsKey("ProfileListScreenServerURL"))
        {
            mUrlField.setText(data.getString("ProfileListScreenServerURL", null));
            mUsernameField.setText(data.getString("ProfileListScreenUsername", null));

            if (!getPresenter().shouldShowFingerprintDialog())
            {
                mPasswordField.setText(data.getString("ProfileListScreenPassword", null));

                // turn off remember-me for the selected profile
                mRememberMeToggle.setActive(false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // In debug mode with the presenter's feature check passing, every resume overwrites all
        // three fields with fixed sample values, replacing anything typed or restored.
        if(ClientConfig.get().isDebugMode() && getPresenter().isFeatureGenband())
        {
            mUsernameField.setText("test.user@mail.example");
            mPasswordField.setText("PASSWORD_PLACEHOLDER");
            mUrlField.setText("https://server.example");
        }
    }

    /**
     * Subscribes to the presenter before loadState, so events from a login already in progress
     * reach onPresenterEvent. Each start also clears partial sequences and the sequence-one flag.
     */
    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedState)
    {
        super.onStart(savedState);
        
        getPresenter().subscribe(this);
        resetBackdoorSequences();
        mBackdoor1Active = false;
        mBuildVersion.setVisibility(View.VISIBLE);
        loadState();
    }

    private void updateImeOptionsForFields()
    {
        // Both text fields show a send action on the soft keyboard.
        mUsernameField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mPasswordField.setImeOptions(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Restores the field and toggle state written by onSaveState, then reapplies the password
     * input type so it matches the restored show-password toggle.
     */
    @MainThread
    @Override
    public void onRestoreState(@NonNull Bundle state)
    {
        super.onRestoreState(state);
        
        Parcelable urlState = state.getParcelable(SERVER_URL_UI_KEY);
        Parcelable usernameState = state.getParcelable(USERNAME_UI_KEY);
        Parcelable passwordState = state.getParcelable(PASSWORD_UI_KEY);
        boolean rememberMe = state.getBoolean(REMEMBER_ME_UI_KEY, false);
        boolean showPassword = state.getBoolean(SHOW_PASSWORD_UI_KEY, false);
        int errorMsgVisibility = state.getInt(ERROR_MESSAGE_VISIBILITY_UI_KEY, View.GONE);
        
        mUrlField.onRestoreInstanceState(urlState);
        mUsernameField.onRestoreInstanceState(usernameState);
        mPasswordField.onRestoreInstanceState(passwordState);
        mRememberMeToggle.setActive(rememberMe);
        mShowPasswordToggle.setActive(showPassword);

        // Only a saved VISIBLE restores the message; otherwise the error view keeps whatever state
        // it already has.
        if (errorMsgVisibility == View.VISIBLE)
        {
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(state.getString(ERROR_MESSAGE_CONTENT_UI_KEY));
        }
        
        updatePasswordVisibility();
    }
    
    /**
     * Saves each field's own view state, cursor included, along with both toggles; the error text
     * is stored only while it is visible.
     */
    @MainThread
    @Override
    public void onSaveState(@NonNull Bundle state)
    {
        super.onSaveState(state);
        state.putParcelable(SERVER_URL_UI_KEY, mUrlField.onSaveInstanceState());
        state.putParcelable(USERNAME_UI_KEY, mUsernameField.onSaveInstanceState());
        state.putParcelable(PASSWORD_UI_KEY, mPasswordField.onSaveInstanceState());
        state.putBoolean(REMEMBER_ME_UI_KEY, mRememberMeToggle.isActive());
        state.putBoolean(SHOW_PASSWORD_UI_KEY, mShowPasswordToggle.isActive());
        if (mErrorMessage.getVisibility() == View.VISIBLE) {
            state.putInt(ERROR_MESSAGE_VISIBILITY_UI_KEY, View.VISIBLE);
            state.putString(ERROR_MESSAGE_CONTENT_UI_KEY, mErrorMessage.getText().toString());
        }
    }
    
    /**
     * Stops presenter events while the screen is stopped; onStart subscribes again.
     */
    @MainThread
    @Override
    public void onStop(boolean activityIsFinishing)
    {
        super.onStop(activityIsFinishing);
        getPresenter().unsubscribe();
    }
    
    /**
     * Builds the send-log screen dialog for DIALOG_SEND_LOG; any other id goes to the superclass.
     */
    @Nullable
    @Override
    protected Dialog createDialog(final int id, @Nullable final Bundle args)
    {
        switch(id)
        {
            case DIALOG_SEND_LOG:
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.SEND_LOG)
                        .style(0)
                        .build();
            default:
                return super.createDialog(id, args);
        }
    }
    
    @NonNull
    @Override
    public Class<? extends LoginScreenPresenter> getPresenterClass()
    {
        return LoginScreenPresenter.class;
    }
    
    /**
     * Maps each presenter event to the UI. Most errors set and show the message and leave the
     * progress panel as it is. Only a provisioning failure also returns to the form. Event types
     * not listed here do nothing.
     */
    @Override
    public void onPresenterEvent(@NonNull final PresenterEvent event)
    {
        switch ((LoginScreenPresenter.LoginScreenEvents) event.getType())
        {
            case ERROR_NO_USERNAME:
                mErrorMessage.setText(getString(R.string.tPleaseEnterYourName));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            
            case ERROR_NO_PASSWORD:
                mErrorMessage.setText(getString(R.string.tPleaseEnterYourPass));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            
            case ERROR_INCORRECT_USERNAME_OR_PASSWORD:
                mErrorMessage.setText(getString(R.string.tIncorrectUserOrPass));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            
            case ERROR_NO_URL:
                mErrorMessage.setText(R.string.tProvisioningUrlEmptyError);
                mErrorMessage.setVisibility(View.VISIBLE);
                break;
            
            case LOGIN_IN_PROGRESS:
                displayProgress();
                break;
            
            case ERROR_PROVISIONING_FAILED:
                // The event data is cast to ProvisioningError and its message is shown. A message
                // exactly equal to Suspended also triggers a long toast.
                final ProvisioningError error = (ProvisioningError)event.getData();
                mErrorMessage.setText(error.getMessage());
                mErrorMessage.setVisibility(View.VISIBLE);
                dismissProgress();

                if (error.getMessage().contentEquals("Suspended")) {
                    toastLong(getString(R.string.tSuspendedProvisioningError));
                }
                break;
                
            case ERROR_NO_INTERNET_CONNECTION:
                mErrorMessage.setText(getString(R.string.tNoInternetConnection));
                mErrorMessage.setVisibility(View.VISIBLE);
                break;

            // Clears any error and hides the keyboard; the progress panel is not changed here.
            case SETUP_SCREEN_VISIBILITY_AFTER_LOGIN_POSSIBLE:
                mErrorMessage.setVisibility(View.GONE);
                hideKeyboard();
                break;
        }
    }
    
    /**
     * Lays out the form from presenter settings. In single-URL mode the URL field shows the saved
     * URL and the URL spinner container is hidden. In multi-URL mode the field is hidden, picks in
     * the URL spinner go to the presenter by position, and the username field is moved below the
     * spinner container.
     */
    private void updateViews()
    {
        mBuildVersion.setText(getPresenter().getVersionName());

        if (!getPresenter().multiUrlProvisioningSetup())
        {
            mUrlField.setText(getPresenter().getSavedProvisioningUrl());
            EGuiVisibility.assignVisibility(mUrlField, getPresenter().getVisibility("ProvServerUrl"));
            mSpinnerContainer.setVisibility(View.GONE);
        }
        else
        {
            mUrlField.setVisibility(View.GONE);
            SpinnerUtils.populateSpinner(mUrlSpinner, ESetting.ColorWhite, ESetting.ColorAboutText, getPresenter()
                    .getAvailableProvisioningUrls());
            SpinnerUtils.setSpinnerListener(mUrlSpinner, new SpinnerUtils.OnItemSelectedAdapter()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    getPresenter().selectProvisioningUrl(position);
                }
            });

            mSpinnerContainer.setVisibility(View.VISIBLE);
            mUrlSpinner.setVisibility(View.VISIBLE);

            ((RelativeLayout.LayoutParams)mUsernameField.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.login_screen_spinner_container);
        }

        // Remember-me starts from the saved setting, but a pending fingerprint dialog hides the
        // option and forces it off. Example: with remember-me on and fingerprint applying, the
        // password field stays empty, and a successful fingerprint result later logs in with the
        // saved password.
        boolean rememberMeOn = getPresenter().isRememberMeOn();
        mRememberMeToggle.setActive(rememberMeOn);
        EGuiVisibility.assignVisibility(mRememberMeToggle, getPresenter().getVisibility("ProvRememberMe"));
        EGuiVisibility.assignVisibility(mRememberMeLabel, getPresenter().getVisibility("ProvRememberMe"));

        if (getPresenter().shouldShowFingerprintDialog())
        {
            mKeepPassContainer.setVisibility(View.GONE);
            mRememberMeToggle.setActive(false);
        }

        mUsernameField.setText(getPresenter().getSavedUsername());
        // A Hidden eye setting makes the toggle INVISIBLE rather than GONE, so it still takes up
        // its space in the layout.
        if (getPresenter().getVisibility("ProvPasswordEye") == EGuiVisibility.Hidden)
        {
            mShowPasswordToggle.setVisibility(View.INVISIBLE);
        }
        
        if (rememberMeOn && !getPresenter().shouldShowFingerprintDialog())
        {
            mPasswordField.setText(getPresenter().getSavedPassword());
        }
        
        // Masking starts only after the username and password are filled, so initiateTextMasking
        // captures those values into mUsername and mPassword.
        if (getPresenter().isTextBeingMasked())
        {
            initiateTextMasking();
        }
        
        // The server spinner and the URL field drive each other. A spinner pick writes its URL
        // into the field with the watcher detached, so the write does not reselect the spinner.
        // Typing in the field reselects the spinner through the watcher. A pick whose URL is empty
        // leaves the field unchanged.
        if(getPresenter().showProvisioningServersSelection())
        {
            mServerSpinnerContainer.setVisibility(View.VISIBLE);
            mServerSpinner.setVisibility(View.VISIBLE);
            SpinnerUtils.populateSpinner(mServerSpinner, ESetting.ColorWhite, ESetting.ColorAboutText, R.layout.login_spinner_item, R.layout.login_spinner_item_dropdown, getPresenter().getAvailableProvisioningServers());
            SpinnerUtils.setSpinnerListener(mServerSpinner, new SpinnerUtils.OnItemSelectedAdapter()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if(!TextUtils.isEmpty(getPresenter().getSelectedProvisioningServerUrl(position)))
                    {
                        mUrlField.removeTextChangedListener(mUrlFieldTextWatcher);
                        mUrlField.setText(getPresenter().getSelectedProvisioningServerUrl(position));
                        mUrlField.setSelection(mUrlField.getText().length());
                        mUrlField.addTextChangedListener(mUrlFieldTextWatcher);
                    }
                }
            });
            // The initial selection follows the current URL text. Removing the watcher before
            // adding it keeps exactly one attached.
            mServerSpinner.setSelection(getPresenter().getSelectedProvisioningServerPosition(mUrlField.getText().toString()));
            mUrlField.removeTextChangedListener(mUrlFieldTextWatcher);
            mUrlField.addTextChangedListener(mUrlFieldTextWatcher);
        }
        else
        {
            mServerSpinnerContainer.setVisibility(View.GONE);
            mServerSpinner.setVisibility(View.GONE);
        }

        // Skip, register and forgot links each take their visibility from a separate presenter
        // setting.
        EGuiVisibility.assignVisibility(mSkipButton, getPresenter().getVisibility("ProvSkipButton"));

        EGuiVisibility.assignVisibility(mCreateAccountLink, getPresenter().getVisibility("ProvRegisterAcct"));
        EGuiVisibility.assignVisibility(mForgottenUsernameLink, getPresenter().getVisibility("ForgotUsername"));
        EGuiVisibility.assignVisibility(mForgottenPasswordLink, getPresenter().getVisibility("ForgotPassword"));
        updateLoginWithDifferentAccountLabelVisibility();

        // Underlines the three link labels by adding to their paint flags rather than replacing
        // them.
        mCreateAccountLink.setPaintFlags(mCreateAccountLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgottenUsernameLink.setPaintFlags(mForgottenUsernameLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mForgottenPasswordLink.setPaintFlags(mForgottenPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        updateImeOptionsForFields();

        updatePasswordVisibility();
    }

    private void updateLoginWithDifferentAccountLabelVisibility()
    {
        // The presenter supplies the visibility value, which is applied as is; it is rechecked
        // whenever the profile list reports a change.
        mLoginWithDifferentAccountLabel.setVisibility(getPresenter().getLoginWithDifferentAccountVisibility());
    }

    /**
     * Copies field text into mUsername and mPassword only while those are still empty, so values
     * already captured are kept. The username is trimmed and the password is not. Each masker then
     * reports later changes to update() under its own tag.
     */
    private void initiateTextMasking()
    {
        if (TextUtils.isEmpty(mUsername))
        {
            mUsername = mUsernameField.getText().toString().trim();
        }
        
        if (TextUtils.isEmpty(mPassword))
        {
            mPassword = mPasswordField.getText().toString();
        }
        
        EditTextMasker usernameMasker = new EditTextMasker(USERNAME_OBSERVABLE_TAG, mUsernameField);
        EditTextMasker passwordMasker = new EditTextMasker(PASSWORD_OBSERVABLE_TAG, mPasswordField);
        usernameMasker.attachObserver(this);
        passwordMasker.attachObserver(this);
    }
    
    /**
     * With masking off, the input type follows the show-password toggle; with masking on, the
     * input type is left alone. The typeface is copied in both cases because a password input type
     * can switch the field to a monospace font.
     */
    private void updatePasswordVisibility()
    {
        if (!getPresenter().isTextBeingMasked())
        {
            if (mShowPasswordToggle.isActive())
            {
                mPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else
            {
                mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        
        // Use the same font as the username field
        Typeface t = mUsernameField.getTypeface();
        if(t != null)
        {
            mPasswordField.setTypeface(t);
        }
    }
    
    /**
     * Shows the progress panel in place of the form; dismissProgress does the reverse, so exactly
     * one of the two is visible after either call.
     */
    private void displayProgress()
    {
        mLoginLayout.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.VISIBLE);
    }
    
    private void dismissProgress()
    {
        mLoginLayout.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
    }
    
    /**
     * Restores the panel that matches the presenter's login state. The fingerprint dialog is
     * offered only when no login is in progress.
     */
    private void loadState()
    {
        if (getPresenter().isLoggingIn())
        {
            displayProgress();
        }
        else
        {
            dismissProgress();
            showFingerprintDialogIfNeeded();
        }
    }

    private void showFingerprintDialogIfNeeded()
    {
        if (getPresenter().shouldShowFingerprintDialog())
        {
            showScreenForResult(ELoginScreenList.FINGERPRINT_AUTHENTICATION_SCREEN);
        }
    }
    
    /**
     * Opens the URL in another app only when one resolves ACTION_VIEW for it. When none does, a
     * warning is logged instead of a launch that would throw.
     */
    private void openLink(String url)
    {
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
        debug("Handling web link: " + url);
        openLinkIntent.setData(Uri.parse(url));
        
        if (openLinkIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            getActivity().startActivity(openLinkIntent);
        }
        else
        {
            Log.w(TAG, "No app found that can open the link.");
        }
    }
    
    /**
     * Collects credentials and hands them to the presenter. The URL is the saved one in multi-URL
     * mode and the field text otherwise; username and password come from the masked copies when
     * masking is on. A null or empty pass, as from the login button, means the form's password is
     * used. Partial sequences are reset first.
     */
    private void login(String pass)
    {
        resetBackdoorSequences();
        String password = pass;

        if (TextUtils.isEmpty(password))
        {
            password = getPresenter().isTextBeingMasked() ? mPassword : mPasswordField.getText().toString();
        }
        getPresenter().login(getPresenter().multiUrlProvisioningSetup() ? getPresenter().getSavedProvisioningUrl() : mUrlField.getText().toString(),
                getPresenter().isTextBeingMasked() ? mUsername : mUsernameField.getText().toString(),
                password,
                mRememberMeToggle.isActive(),
                mBackdoor1Active);
    }

    private void resetBackdoorSequences() {
        mBackdoor1ClickCounter = 0;
        mBackdoor2ClickCounter = 0;
    }

    /**
     * Advances each sequence independently on a matching action and resets it to zero on any
     * other, without rechecking that action against step one. Example for sequence one: version
     * short, version short, logo long gives 1, 2, then 0, because step three expects a version
     * short. A counter that has reached its length ignores further actions until it is reset.
     */
    private void processBackdoorAction(BackdoorAction backdoorAction)
    {
        if(mBackdoor1ClickCounter < BACKDOOR1_CLICK_SEQUENCE.length)
        {
            if(BACKDOOR1_CLICK_SEQUENCE[mBackdoor1ClickCounter] == backdoorAction)
            {
                if(++mBackdoor1ClickCounter == BACKDOOR1_CLICK_SEQUENCE.length)
                {
                    mBackdoor1Active = true;
                    toastShort("Use CCSDev server for login: ON");
                }
            }
            else
            {
                // accept only a full sequence
                mBackdoor1ClickCounter = 0;
            }
        }

        if(mBackdoor2ClickCounter < BACKDOOR2_CLICK_SEQUENCE.length)
        {
            if(BACKDOOR2_CLICK_SEQUENCE[mBackdoor2ClickCounter] == backdoorAction)
            {
                // Sequence two completes its count even outside debug mode, but the SSL setting
                // changes only in debug mode, and after completion the sequence ignores actions
                // until it is reset.
                if(++mBackdoor2ClickCounter == BACKDOOR2_CLICK_SEQUENCE.length && ClientConfig.get().isDebugMode())
                {
                    ClientConfig.get().setForceIgnoreSsl(true);
                    toastShort("Ignore SSL certificate validation: ON");
                }
            }
            else
            {
                // accept only a full sequence
                mBackdoor2ClickCounter = 0;
            }
        }
    }
    
    /**
     * The superclass sees every click first; the view id then picks the action, and unknown ids
     * are only logged.
     */
    @Override
    @MainThread
    public void onClick(@NonNull View v)
    {
        super.onClick(v);
        switch(v.getId()){
            case R.id.login_screen_skip:
                getPresenter().setLoginSkipped();
                Orion.get().showActivity(getActivity(), EPhoneActivityList.MAIN, true);
                break;
            case R.id.login_screen_login:
                login(null);
                break;
            // The logo is disabled while the about screen opens and re-enabled by a delayed post,
            // so rapid taps do not open it twice. The tap also counts as a sequence step.
            case R.id.login_screen_logo:{
                v.setEnabled(false);
                Bundle b = new Bundle();
                b.putBoolean("hideToolbar", true);
                getCoordinator().flow(b).goTo(ELoginScreenList.LOGIN_ABOUT_SCREEN);
                post(()->v.setEnabled(true), 1000);

                processBackdoorAction(BackdoorAction.LOGO_SHORT_CLICK);

                break;
            }

            case R.id.login_screen_build_version:{
                processBackdoorAction(BackdoorAction.VERSION_SHORT_CLICK);
                break;
            }
            case R.id.login_screen_forgot_username:
                openLink(getPresenter().getForgottenUsernameUrl());
                break;
            case R.id.login_screen_forgot_pass:
                openLink(getPresenter().getForgottenPasswordUrl());
                break;
            // Stores the remember-me choice in the presenter right away rather than waiting for
            // login.
            case R.id.login_screen_keep_pass_check:
                getPresenter().rememberPassword(mRememberMeToggle.isActive());
                break;
            case R.id.login_screen_create_account:
                openLink(getPresenter().getAccountRegistrationUrl());
                break;
            case R.id.login_screen_password_eye:
                // Reapplies the input type for the toggled state, then puts the cursor at the end
                // of the password.
                updatePasswordVisibility();
                mPasswordField.setSelection(mPasswordField.length());
                break;
            case R.id.login_screen_login_with_different_account:
                showScreenForResult(ELoginScreenList.PROFILE_LIST_SCREEN);
                break;
            default:
                debug("Not handling click on: " + v);                 
                break;
        }
    }
    
    @SuppressLint("RxSubscribeOnError")
    @MainThread
    @Override
    public boolean onLongClick(@NonNull View v)
    {
        // Returning true for the three handled views consumes the long click; all other views go
        // to the superclass.
        switch (v.getId())
        {
            case R.id.login_screen_logo:
                processBackdoorAction(BackdoorAction.LOGO_LONG_CLICK);

                return true;
            case R.id.login_screen_build_version:
                processBackdoorAction(BackdoorAction.VERSION_LONG_CLICK);
                return true;
            case R.id.login_screen_login:
                // Holding the login button long enough opens the send-log dialog; releasing it earlier cancels (see onTouch)
                delayedLongClickDisposable = Completable.timer(LOGIN_BUTTON_ACTION_LONG_PRESS_PERIOD, TimeUnit.SECONDS)
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(() ->
                                       {
                                           Log.d(TAG, "onTouch(): Long press gesture detected. Sending log.");
                                           // The dialog opens even when the presenter reports that
                                           // sending is not possible; the toast only warns
                                           // beforehand.
                                           if (!getPresenter().canSendLog())
                                           {
                                               toastShort(R.string.msgSendingLogFailure);
                                           }
                                           showDialog(DIALOG_SEND_LOG);
                                       });
                return true;
        }
        
        return super.onLongClick(v);
    }

    /**
     * Called when a touch event is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false leaves the event to the button, so its normal click and long-click
        // handling still run.
        switch (event.getAction())
        {
            // Releasing the button cancels the pending send-log action
            case MotionEvent.ACTION_UP:
                // Disposes only a timer that is still pending; one that has already fired or been
                // disposed is left alone.
                if (delayedLongClickDisposable != null && !delayedLongClickDisposable.isDisposed())
                {
                    dispose(delayedLongClickDisposable);
                }
                break;
        }
        return false;
    }
    
    @Override
    public void update(Observable o, Object arg)
    {
        // Only masker updates are handled. The tag picks which unmasked copy to replace, arg is
        // cast to the new String value, and other observables or tags are ignored.
        if (o instanceof EditTextMasker.MaskerObservable)
        {
            EditTextMasker.MaskerObservable observable = (EditTextMasker.MaskerObservable)o;
            String tag = observable.getTag();
            
            if (USERNAME_OBSERVABLE_TAG.equals(tag))
            {
                mUsername = (String)arg;
            }
            else if (PASSWORD_OBSERVABLE_TAG.equals(tag))
            {
                mPassword = (String)arg;
            }
        }
    }
    
    @Override
    public String getTitle()
    {
        // Returns an empty title for this screen.
        return "";
    }
}
