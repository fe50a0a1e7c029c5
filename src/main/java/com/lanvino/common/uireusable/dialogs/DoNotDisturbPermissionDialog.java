/*
 * Shows a dialog without a title that asks the user to grant notification policy access. OK
 * dismisses it and opens the system settings screen for that access, Cancel only dismisses it, and
 * each tap on the checkbox writes its current checked state to the DoNotDisturbDialogShow setting.
 */
package com.lanvino.common.uireusable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.CreateDialogThreadCheck;

public class DoNotDisturbPermissionDialog extends Dialog implements View.OnClickListener {

    private CheckBox mDontAskAgain;
    private TextView mtvOk;
    private TextView mtvCancel;

    public DoNotDisturbPermissionDialog(@NonNull Context context) {
        super(context);
        CreateDialogThreadCheck.check();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dnd_permission_dialog);

        mtvOk = (TextView) findViewById(R.id.btn_ok);
        mtvCancel = (TextView) findViewById(R.id.btn_cancel);
        mDontAskAgain = (CheckBox) findViewById(R.id.dont_ask_again);
        mtvOk.setOnClickListener(this);
        mtvCancel.setOnClickListener(this);
        mDontAskAgain.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int btnId = view.getId();
        if(btnId == R.id.btn_ok){
            this.dismiss();
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            getContext().startActivity(intent);
        }else if(btnId == R.id.btn_cancel){
            this.dismiss();
        }else if(btnId == R.id.dont_ask_again){
            boolean isChecked = mDontAskAgain.isChecked();
            // Saved on every toggle rather than on OK or Cancel, so the choice persists however
            // the dialog is later closed.
            BriaGraph.INSTANCE.getSettings().set(ESetting.DoNotDisturbDialogShow, isChecked);
        }
    }
}
