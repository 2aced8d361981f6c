package com.tellevel.audioclass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.activities.RecommendPage;
import com.tellevel.audioclass.common.PreferenceUtil;

/**
 * The disclaimer of the first run. Yes accepts it for good and opens RecommendPage; cancel only
 * closes the dialog.
 */
public class LogoDialog extends Dialog implements View.OnClickListener {

	private Activity activity;

	public LogoDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
		setContentView(R.layout.logo_dialog);
		setCancelable(false);
		findViewById(R.id.button_yes).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_yes) {
			PreferenceUtil.setInited();
			activity.startActivity(new Intent(activity, RecommendPage.class));
		}
		dismiss();
	}
}
