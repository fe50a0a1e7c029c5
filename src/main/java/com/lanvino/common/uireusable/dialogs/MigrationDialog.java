/*
 * Builds and wraps a non-cancelable AlertDialog that offers to import data from other installed
 * apps. Callers configure a Builder; build() then inflates the layout, shows or hides the title
 * and message, and adds one import button per installed app, sorted by title, followed by a cancel
 * button. It hands the AlertDialog to a MigrationDialog, whose show and dismiss delegate to it.
 * Each button notifies the listener and then dismisses the dialog.
 */
package com.lanvino.common.uireusable.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.migrate.EMigrateApp;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.CreateDialogThreadCheck;
import com.lanvino.common.util.LocalString;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MigrationDialog
{
	/**
	 * Assigned by build(); show and dismiss need it, so instances should come from the Builder.
	 */
	private Dialog mDialog;

	void setDialog(Dialog dialog)
	{
		mDialog = dialog;
	}

	public void show()
	{
		mDialog.show();
	}

	public void dismiss()
	{
		mDialog.dismiss();
	}

	public static MigrationDialog.Builder createBuilder(Context context, MigrateCtrl controller)
	{
		return new MigrationDialog.Builder(context, controller);
	}

	public interface OnClickListener
	{
		void onPerformImport(EMigrateApp app);
		void onCanceled();
	}

	public static class Builder
	{
		private Context mContext;
		private final MigrateCtrl mMigrateCtrl;
		/**
		 * -1 marks an unset value: build() hides the title or message when it is -1 and passes
		 * theme 0 to the AlertDialog builder, meaning the context's default dialog theme. The
		 * accent default of -1 is the color int for opaque white.
		 */
		private int mTitleId = -1;
		private int mMessageId = -1;
		private int mThemeId = -1;
		private int mAccentColor = -1;
		private int mButtonsGravity = Gravity.END;
		private String mCancelButtonText;
		private boolean mHideOptionButtons;
		private MigrationDialog.OnClickListener mListener;

		public Builder(Context context, MigrateCtrl controller)
		{
			mContext = context;
			mMigrateCtrl = controller;
		}

		public MigrationDialog.Builder setTitle(@StringRes int id)
		{
			mTitleId = id;
			return this;
		}

		public MigrationDialog.Builder setMessage(@StringRes int id)
		{
			mMessageId = id;
			return this;
		}

		public MigrationDialog.Builder setAccentColor(@ColorInt int accentColor)
		{
			mAccentColor = accentColor;
			return this;
		}

		public MigrationDialog.Builder hideOptionButtons()
		{
			mHideOptionButtons = true;
			return this;
		}

		public MigrationDialog.Builder setButtonsGravity(int gravity)
		{
			mButtonsGravity = gravity;
			return this;
		}

		public MigrationDialog.Builder setCancelButtonText(@NonNull String text)
		{
			mCancelButtonText = text;
			return this;
		}

		public MigrationDialog.Builder setListener(@NonNull MigrationDialog.OnClickListener listener)
		{
			mListener = listener;
			return this;
		}

		public MigrationDialog build()
		{
			AlertDialog.Builder result = new AlertDialog.Builder(mContext, mThemeId == -1 ? 0 : mThemeId);
			LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.data_migration_dialog, null);

			TextView textView = (TextView) layout.findViewById(R.id.data_migration_dialog_title_text_view);

			if (mTitleId != -1){
				textView.setTextColor(mAccentColor);
				textView.setText(mTitleId);
			} else {
				textView.setVisibility(View.GONE);
			}

			textView = (TextView) layout.findViewById(R.id.data_migration_dialog_message_text_view);

			if (mMessageId != -1){
				textView.setText(LocalString.getBrandedString(mContext, mContext.getString(mMessageId)));
			} else {
				textView.setVisibility(View.GONE);
			}

			// Checked before the dialog is created, because the dialog is non-cancelable and would
			// otherwise have no working cancel button.
			if (TextUtils.isEmpty(mCancelButtonText) || mListener == null){
				throw new RuntimeException("You must define the cancel button text and listener!");
			}

			result.setView(layout);
			// Back presses and outside touches do not close it, so the user leaves only through
			// one of its buttons.
			result.setCancelable(false);

			final AlertDialog dialog = result.create();

			CreateDialogThreadCheck.check();

			LinearLayout buttonsContainer = (LinearLayout) layout.findViewById(R.id.data_migration_dialog_buttons_container);
			buttonsContainer.setGravity(mButtonsGravity);

			Button button;

			if (!mHideOptionButtons){
				List<EMigrateApp> installedApps = mMigrateCtrl.getInstalledApps();

				// Filters in place, so it changes the list object that getInstalledApps returned.
				sanitizeList(installedApps);

				// String.compareTo is case-sensitive, so titles starting in uppercase sort before
				// those starting in lowercase.
				Collections.sort(installedApps, (app1, app2) -> app1.getTitle().compareTo(app2.getTitle()));

				for (EMigrateApp app : installedApps){
					button = createButton(mContext.getString(R.string.tImportDialogButtonTextFormat, app.getTitle()));
					button.setTag(app);
					button.setOnClickListener(view -> {
						EMigrateApp clickedApp = (EMigrateApp) view.getTag();

						// The listener runs before dismiss, so it is called while the dialog is
						// still showing.
						mListener.onPerformImport(clickedApp);
						dialog.dismiss();
					});

					buttonsContainer.addView(button);
				}
			}

			button = createButton(mCancelButtonText);
			button.setOnClickListener(view -> {
				mListener.onCanceled();
				dialog.dismiss();
			});
			buttonsContainer.addView(button);

			MigrationDialog migrationDialog = new MigrationDialog();

			migrationDialog.setDialog(dialog);
			return migrationDialog;
		}

		private void sanitizeList(List<EMigrateApp> apps)
		{
			// Only the Solo user type loses the two Stretto entries; any other type, or a null
			// result, leaves the list unchanged.
			EBriaXUserType userType = BriaGraph.INSTANCE.getSettings().getEnum(ESetting.BriaXUserType, EBriaXUserType.class);
			//For solo users, drop the Bria Stretto options
			if (userType == EBriaXUserType.Solo)
			{
				// Removes through Iterator.remove so elements can be dropped while the loop is
				// still walking the list.
				for (Iterator<EMigrateApp> iterator = apps.iterator(); iterator.hasNext(); )
				{
					EMigrateApp app = iterator.next();

					if (app == EMigrateApp.BriaStretto ||
							app == EMigrateApp.BriaStrettoTablet)
					{
						iterator.remove();
					}
				}
			}
		}

		private Button createButton(String text)
		{
			Button result = new Button(mContext);

			result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			result.setText(text);
			result.setTextColor(mAccentColor);
			result.setSingleLine();
			result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			result.setEllipsize(TextUtils.TruncateAt.END);
			result.setAllCaps(true);

			// Resolves the theme's selectableItemBackground attribute to a resource id, with 0 as
			// the fallback if it is missing; the TypedArray is recycled straight after use.
			TypedArray a = mContext.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});

			result.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();

			return result;
		}
	}
}
