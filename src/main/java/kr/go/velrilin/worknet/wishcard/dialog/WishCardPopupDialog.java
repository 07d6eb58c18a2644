/*
 * Themed dialog that inflates one of five layouts, chosen by its factory methods, and fills
 * whichever text views that layout contains. The private constructor stores the fields once.
 * `onCreate` sets the layout and runs the bind steps, each of which returns quietly when the
 * layout lacks its view id, so one class serves every layout. The button calls the supplied click
 * listener with `BUTTON_POSITIVE` and then dismisses; cancelling calls the cancel listener.
 */
package kr.go.velrilin.worknet.wishcard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kr.go.velrilin.worknet.R;

public class WishCardPopupDialog extends Dialog {

	private final int layoutId;
	private String title;
	private String message;
	private DialogInterface.OnClickListener clickListener;
	private String button;
	private String name;
	private String visit;
	private String wait;

	private WishCardPopupDialog(Context context, int layoutId, String title, String name, String visit, String wait,
					String message, String button, DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		// Wrapping the context gives the light, no-action-bar dialog theme regardless of the
		// caller's theme.
		super(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));

		this.layoutId = layoutId;

		this.title = title;
		this.name = name;
		this.visit = visit;
		this.wait = wait;
		this.message = message;
		this.button = button;
		this.clickListener = clickListener;

		setCancelable(true);
		setOnCancelListener(cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features before `setContentView`; the bind steps need the
		// content set first, since they look views up by id.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);

		bindName();
		bindVisit();
		// Both visit views show the same value, each formatted by its own tag template.
		bindVisit2();
		bindWait();
		bindTitle();
		bindMessage();
		bindButton();
	}

	private void bindName() {
		bindText(R.id.popupName, name);
	}

	private void bindVisit() {
		bindText(R.id.popupVisit, visit);
	}

	private void bindVisit2() {
		bindText(R.id.popupVisit2, visit);
	}

	private void bindWait() {
		bindText(R.id.popupWait, wait);
	}

	// The view's tag is a template "prefix_colored_suffix_#color" in which "{}" is replaced by the value
	private void bindText(int id, String v) {
		final int prefixIndex = 0;
		final int dataIndex = 1;
		final int suffixIndex = 2;
		final int colorIndex = 3;
		final int last = 3;

		TextView textView = findViewById(id);
		if (textView == null) {
			return;
		}

		// An empty value blanks the view; a non-empty value with no String tag leaves the layout's
		// text unchanged.
		if (TextUtils.isEmpty(v)) {
			textView.setText("");
		} else {
			Object obj = textView.getTag();
			if (obj instanceof String) {
				String str = (String) obj;
				if (!TextUtils.isEmpty(str)) {
					String formatted = str.replace("{}", v);
					
					// Example: tag `Wait _{}_ people_#FF0000` with value `3` becomes `Wait _3_
					// people_#FF0000`, splits into four parts, and shows `Wait 3 people` with `3`
					// in red.
					String[] tags = formatted.split("_");

					// Any other part count, such as when the value itself holds `_`, or a color
					// `parseColor` rejects, falls back to the formatted string as plain text.
					if (tags.length == last + 1) {
						try {
							int textColor = Color.parseColor(tags[colorIndex]);
							SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
							spannableStringBuilder.append(tags[dataIndex]);
							// The span is set before the prefix is inserted; an exclusive span
							// shifts right on insertion at its start, so only the data part stays
							// colored.
							spannableStringBuilder.setSpan(new ForegroundColorSpan(textColor), 0, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							spannableStringBuilder.insert(prefixIndex, tags[prefixIndex]);
							spannableStringBuilder.append(tags[suffixIndex]);

							textView.setText(spannableStringBuilder);
							return;
						} catch (IllegalArgumentException e) {}
					}

					textView.setText(formatted);
				}
			}
		}
	}

	private void bindTitle() {
		TextView textView = findViewById(R.id.popupTitle);
		if (textView == null) {
			return;
		}

		if (TextUtils.isEmpty(title)) {
			textView.setText("");
		} else {
			textView.setText(title);
		}
	}

	private void bindMessage() {
		TextView textView = findViewById(R.id.popupMessage);
		if (textView == null) {
			return;
		}

		if (TextUtils.isEmpty(message)) {
			textView.setText("");
		} else {
			textView.setText(message);
		}
	}

	private void bindButton() {
		TextView textView = findViewById(R.id.popupButton);
		if (textView == null) {
			return;
		}

		if (TextUtils.isEmpty(button)) {
			// Same default label as `WishCardDialogActivity` supplies when no button text is
			// passed.
			textView.setText("확 인");
		} else {
			textView.setText(button);
		}

		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The listener runs first, then the dialog dismisses itself whether or not a
					// listener was given.
					clickListener.onClick(WishCardPopupDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
				dismiss();
			}

		});
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false reports that no search was started, so the search key does not open
		// search over the popup.
		return false;
	}

	/**
	 * Normal and check layouts carry title and message; visit adds name, visit and wait; call and
	 * recall take name and visit only.
	 */
	public static WishCardPopupDialog createNormal(Context context, String title, String message, String button
					, DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		return new WishCardPopupDialog(context, R.layout.popup_wish_card_dialog_normal, title, null, null, null, message
						, button, clickListener, cancelListener);
	}

	public static WishCardPopupDialog createCheck(Context context, String title, String message, String button,
					DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		return new WishCardPopupDialog(context, R.layout.popup_wish_card_dialog_check, title, null, null, null, message
						, button, clickListener, cancelListener);
	}

	public static WishCardPopupDialog createVisit(Context context, String title, String name, String visit, String wait, String button,
					DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		return new WishCardPopupDialog(context, R.layout.popup_wish_card_dialog_visit, title, name, visit, wait, null
						, button, clickListener, cancelListener);
	}

	public static WishCardPopupDialog createCall(Context context, String title, String name, String visit, String button,
					DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		return new WishCardPopupDialog(context, R.layout.popup_wish_card_dialog_call, title, name, visit, null, null
						, button, clickListener, cancelListener);
	}

	public static WishCardPopupDialog createRecall(Context context, String title, String name, String visit, String button,
					DialogInterface.OnClickListener clickListener, OnCancelListener cancelListener) {
		return new WishCardPopupDialog(context, R.layout.popup_wish_card_dialog_recall, title, name, visit, null, null
						, button, clickListener, cancelListener);
	}

}
