package com.tellevel.audioclass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tellevel.audioclass.R;

/**
 * A search field and its button.
 */
public class SearchDialog extends Dialog {

	private EditText text;
	private Button button;

	public SearchDialog(Context context) {
		super(context, R.style.dialog);
		LinearLayout layout = new LinearLayout(context);
		text = new EditText(context);
		text.setSingleLine();
		button = new Button(context);
		button.setText("搜索");
		layout.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(button);
		setContentView(layout);
	}

	public void setButtonListener(View.OnClickListener listener) {
		button.setOnClickListener(listener);
	}

	public String getSearchText() {
		return text.getText().toString().trim();
	}

	public void setText(String s) {
		text.setText(s);
	}
}
