/*
 * Builds a developer dialog that lists boolean feature settings, each with a label and an
 * enable/disable button. init collects each boolean ESetting whose name starts with "feature" in
 * any case, adds VideoShowFps, sorts them by enum name, derives readable labels and inflates one
 * row per setting. Each button's tag pairs its label with its setting, so the shared onClick can
 * flip that setting and restyle that row.
 */
package com.lanvino.common.uireusable.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FeatureSwitcherDialog extends AppCompatDialog implements View.OnClickListener
{
	/**
	 * Green marks an enabled feature and orange a disabled one; disabled labels are also faded to
	 * FADED_ALPHA.
	 */
	private static final int COLOR_GREEN = 0xFF388E3C;
	private static final int COLOR_ORANGE = 0xFFE65100;

	private static final float FADED_ALPHA = 0.5f;

	public FeatureSwitcherDialog(Context context)
	{
		super(context);

		init(context);
	}

	public FeatureSwitcherDialog(
			Context context,
			int theme)
	{
		super(context, theme);

		init(context);
	}

	protected FeatureSwitcherDialog(
			Context context,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);

		init(context);
	}

	private ViewGroup mContainer;

	@SuppressWarnings("ConstantConditions")
	private void init(Context context)
	{
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		setTitle(R.string.dev_features_title);

		final List<ESetting> features = new ArrayList<>();

		final SettingType targetType = SettingType.Boolean();

		// Bound to the looper of the thread running the constructor, so the queued addView calls
		// run later on that thread, in list order.
		final Handler handler = new Handler();
		//Find all features
		for (ESetting setting : ESetting.values())
		{
			boolean isNameChecked = setting.name().toLowerCase(Locale.getDefault()).startsWith("feature");
			boolean isTypeChecked = targetType.equals(setting.getType());

			//Feature flag has to have both correct name and type
			if (isNameChecked && isTypeChecked)
			{
				features.add(setting);
			}
		}
		// Added without the name and type checks, so it is listed whatever its name or type.
		features.add(ESetting.VideoShowFps);
		//Sort them by (proper) name
		Collections.sort(features, new Comparator<ESetting>()
		{
			@Override
			public int compare(ESetting lhs, ESetting rhs)
			{
				return lhs.name().compareTo(rhs.name());
			}
		});

		final List<String> approvedLabels = new ArrayList<>();

		//Find properly formatted name for each feature
		for (ESetting feature : features)
		{
			// replaceAll is case-sensitive, so only a capitalised "Feature" is removed before the
			// camel-case split.
			String featureName = feature.name().replaceAll("Feature", "");

			approvedLabels.add(Utils.Text.splitCamelCase(featureName));
		}

		//Inflate the dialog layout
		final ViewGroup view = (ViewGroup) View.inflate(context, R.layout.dev_features, null);
		setContentView(view);
		mContainer = (ViewGroup)view.findViewById(R.id.dev_features_container);

		for (int i = 0 ; i < approvedLabels.size() ; ++i)
		{
			final int iterator = i;

			//Inflate a dialog item
			final ViewGroup item = (ViewGroup) View.inflate(context, R.layout.dev_feature_item, null);
			TextView label = (TextView) item.findViewById(R.id.dev_feature_item_label);
			TextView button = (TextView) item.findViewById(R.id.dev_feature_item_button);

			//Set static stuff
			boolean enabled = BriaGraph.INSTANCE.getSettings().getBool(features.get(i));
			label.setText(approvedLabels.get(iterator));
			label.setAlpha(enabled ? 1.0f : FADED_ALPHA);
			label.setTextColor(enabled ? COLOR_GREEN : COLOR_ORANGE);
			button.setText(enabled ? R.string.dev_feature_disable : R.string.dev_feature_enable);
			button.setOnClickListener(this);
			//Put the label and setting in a pair for the click handler
			button.setTag(new Pair<TextView, ESetting>(label, features.get(i)));

			//Add item to the container layout
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mContainer.addView(item);
				}
			});

		}
	}

	@SuppressWarnings({"ConstantConditions", "unchecked"})
	@Override
	public void onClick(View view)
	{
		Pair<TextView, ESetting> data = (Pair<TextView, ESetting>) view.getTag();
		TextView label = data.first;
		ESetting setting = data.second;
		TextView button = (TextView) view;
		// The wanted state is read from the button text: if it shows the enable string the setting
		// is switched on, otherwise off, so the button text and the stored value must stay in
		// step.
		boolean enable = button.getText().toString().equalsIgnoreCase(getContext().getString(R.string.dev_feature_enable));

		BriaGraph.INSTANCE.getSettings().set(setting, enable);

		// Reads the value back instead of reusing enable, so the row shows what the settings store
		// actually kept.
		boolean finallyEnabled = BriaGraph.INSTANCE.getSettings().getBool(setting);

		label.setAlpha(finallyEnabled ? 1f : FADED_ALPHA);
		label.setTextColor(finallyEnabled ? COLOR_GREEN : COLOR_ORANGE);

		button.setText(finallyEnabled ? R.string.dev_feature_disable : R.string.dev_feature_enable);
	}
}
