/*
 * Wraps a Dialog with no title bar, built from notice_dialog_layout, whose title, two content
 * lines and two pairs of buttons (vertical and horizontal) are looked up once in the constructor.
 * Callers set these through the setters and then call show; dismiss and the dismiss listener go
 * straight to the Dialog. The setters change the views directly, so they work before or after
 * show.
 */
package com.evrinix.biz.silkup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evrinix.biz.silkup.R;

public class CustomDialog {
	TextView titleTextView;
	Dialog dialog;
	TextView contentTextView1;
	TextView contentTextView2;
	TextView verticalButton1;
	TextView verticalButton2;
	TextView horizontalButton1;
	TextView horizontalButton2;

	public CustomDialog(Context context) {
		dialog = new Dialog(context);
		// Android requires window features to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.notice_dialog_layout);

		// These lookups must follow setContentView so the views exist; an id missing from the
		// layout yields null and fails at the first setter that uses it.
		titleTextView = (TextView) dialog.findViewById(R.id.notice_dialog_title);
		contentTextView1 = (TextView) dialog.findViewById(R.id.notice_dialog_content_1);
		contentTextView2 = (TextView) dialog.findViewById(R.id.notice_dialog_content_2);
		verticalButton1 = (TextView) dialog.findViewById(R.id.notice_dialog_vertival_btn_1);
		verticalButton2 = (TextView) dialog.findViewById(R.id.notice_dialog_vertival_btn_2);
		horizontalButton1 = (TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_1);
		horizontalButton2 = (TextView) dialog.findViewById(R.id.notice_dialog_horizontal_btn_2);

	}

	public void setDismissListener(DialogInterface.OnDismissListener onDismiss) {
		dialog.setOnDismissListener(onDismiss);
	}

	public void setVerticalButtonsVisibility(int visibility) {
		// Looks up the container on each call instead of caching it, and sets its visibility apart
		// from each vertical button's own visibility.
		dialog.findViewById(R.id.notice_dialog_vertical_buttons_layout).setVisibility(visibility);
	}

	public void setTitleText(int textResId) {
		titleTextView.setText(textResId);
	}

	public void setTitleText(String text) {
		titleTextView.setText(text);
	}

	public void setTitleText(int textResId, int textColor) {
		titleTextView.setText(textResId);
		titleTextView.setTextColor(textColor);
	}

	/**
	 * Visibility takes View.VISIBLE, INVISIBLE or GONE, and the text is set even when the line is
	 * hidden.
	 */
	public void setTextForContent1(int textResId, int visibility) {
		contentTextView1.setText(textResId);
		contentTextView1.setVisibility(visibility);
	}

	public void setTextForContent1(String text, int visibility) {
		contentTextView1.setText(text);
		contentTextView1.setVisibility(visibility);
	}

	public void setTextForContent2(int textResId, int visibility) {
		contentTextView2.setText(textResId);
		contentTextView2.setVisibility(visibility);
	}

	public void setTextForContent2(String text, int visibility) {
		contentTextView2.setText(text);
		contentTextView2.setVisibility(visibility);
	}

	public void setVerticalButton1(int textResId, int visibility, View.OnClickListener onClickListener) {
		// Zero is never a valid resource id, so passing 0 keeps the layout's text while the
		// visibility and listener are still applied.
		if (textResId != 0) {
			verticalButton1.setText(textResId);
		}
		verticalButton1.setVisibility(visibility);
		// A null listener removes any earlier click handler; nothing here dismisses the dialog on
		// click, so the listener must call dismiss if that is wanted.
		verticalButton1.setOnClickListener(onClickListener);
	}

	public void setVerticalButton2(int textResId, int visibility, View.OnClickListener onClickListener) {
		if (textResId != 0) {
			verticalButton2.setText(textResId);
		}
		verticalButton2.setVisibility(visibility);
		verticalButton2.setOnClickListener(onClickListener);
	}

	public void setHorizontalButton1(int textResId, int visibility, View.OnClickListener onClickListener) {
		if (textResId != 0) {
			horizontalButton1.setText(textResId);
		}
		horizontalButton1.setVisibility(visibility);
		horizontalButton1.setOnClickListener(onClickListener);
	}

	public void setHorizontalButton2(int textResId, int visibility, View.OnClickListener onClickListener) {
		if (textResId != 0) {
			horizontalButton2.setText(textResId);
		}
		horizontalButton2.setVisibility(visibility);
		horizontalButton2.setOnClickListener(onClickListener);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
