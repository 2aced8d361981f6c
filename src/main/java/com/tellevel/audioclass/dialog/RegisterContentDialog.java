package com.tellevel.audioclass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.tellevel.audioclass.R;

/**
 * Shows the registration provisions; agreeing checks the agreement box and moves on to the
 * register button.
 */
public class RegisterContentDialog extends Dialog {

	public RegisterContentDialog(Context context, final CheckBox checkBox, final Button button) {
		super(context, R.style.dialog);
		setContentView(R.layout.registcontent_dialog);
		findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.setChecked(true);
				button.requestFocus();
				dismiss();
			}
		});
	}
}
