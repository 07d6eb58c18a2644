/*
 * Shows one wish-card popup built from intent extras, and routes its button either to the main
 * screen or to the Bluetooth prompt. `showWithVibration` and `startDialog` pack the fields into
 * extras and post the activity start. Both `onCreate` and `onNewIntent` go through `showDialog`,
 * which re-registers a close broadcast receiver, drops any previous dialog and builds a new one
 * from the current intent. The dialog and the receiver belong to one instance and are released
 * during `onPause`, `onStop` or `onDestroy` once finishing. `lastAction` is static and shared by
 * all launches.
 */
package kr.go.velrilin.worknet.wishcard.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;

import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.wishcard.dialog.WishCardPopupDialog;
import kr.go.velrilin.worknet.wishcard.util.DeviceStatus;
import kr.go.velrilin.worknet.wishcard.util.MainHandler;

public class WishCardDialogActivity extends Activity {

	/**
	 * Non-null exactly while registered; `unregisterCloseReceiver` relies on this so it never
	 * unregisters twice.
	 */
	private BroadcastReceiver closeReceiver;
	/**
	 * Current popup; null means none is built, which is the only state in which
	 * `buildDialogFromIntent` builds one.
	 */
	private Dialog dialog;

	/**
	 * Last non-empty action given to `startDialog`, kept for the life of the process and compared
	 * with the next one to drop repeats.
	 */
	private static String lastAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// `setIntent` makes `getIntent` return the new extras before the rebuild; without it the
		// previous popup's contents would come back.
		setIntent(intent);

		showDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// `onCreate` only builds the dialog, so its first showing happens here, as does re-showing
		// after a pause.
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		// Hidden on every pause but kept for `onResume`; only when finishing is it released
		// together with the receiver.
		if (dialog != null) {
			dialog.dismiss();
		}

		if (isFinishing()) {
			unregisterCloseReceiver();
			dismissDialog();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		// Repeats the finishing cleanup; both helpers return early when their field is already
		// null, so repeated calls do nothing.
		if (isFinishing()) {
			unregisterCloseReceiver();
			dismissDialog();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregistered even when the system destroys the activity without finishing, since the
		// registration belongs to this instance.
		unregisterCloseReceiver();
		if (isFinishing()) {
			dismissDialog();
		}
		super.onDestroy();
	}

	private void showDialog() {
		// Unregistering first makes `registerCloseReceiver` create a fresh receiver, leaving
		// exactly one registered per instance.
		unregisterCloseReceiver();

		registerCloseReceiver();

		// Clearing the field here lets `buildDialogFromIntent`, which returns on a non-null
		// dialog, use the new extras.
		dismissDialog();

		if (getIntent() != null) {
			buildDialogFromIntent();
		} else {
			finish();
		}
	}

	private void registerCloseReceiver() {
		if (closeReceiver != null) {
			return;
		}

		closeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (isFinishing()) {
					return;
				}

				finish();
			}
		};
		// On API 33 and later the not-exported flag keeps broadcasts from other apps from reaching
		// this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(closeReceiver, new IntentFilter("kr.go.velrilin.worknet.wishcard.ACTION_CLOSE"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, new IntentFilter("kr.go.velrilin.worknet.wishcard.ACTION_CLOSE"));
		}
	}

	private void unregisterCloseReceiver() {
		if (closeReceiver == null) {
			return;
		}

		unregisterReceiver(closeReceiver);

		closeReceiver = null;
	}

	private void buildDialogFromIntent() {
		if (dialog != null) {
			return;
		}

		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// These flags pick the layout; `isVisit` comes straight from an extra, the others from the
		// action uri.
		boolean isBle = false;
		boolean isCall = false;
		boolean isRecall = false;

		boolean isVisit = intent.getBooleanExtra("kr.go.velrilin.worknet.wishcard.EXTRA_ACTION_IS_VISIT", false);

		String action = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_ACTION");
		String title = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_TITLE");
		String name = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_NAME");
		String visit = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_VISIT");
		String wait = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_WAIT");
		String message = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_MESSAGE");
		String button = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_BUTTON");
		final String url = intent.getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_URL");

		final boolean emptyUrl = TextUtils.isEmpty(url);

		// The action is a "ble://<kind>" uri that selects the dialog layout
		if (!TextUtils.isEmpty(action)) {
			Uri uri = Uri.parse(action);
			if (TextUtils.equals(uri.getScheme(), "ble")) {
				String host = uri.getAuthority();
				if (TextUtils.equals(host, "check")) {
					isBle = true;
				} else if (TextUtils.equals(host, "call")) {
					isCall = true;
				} else if (TextUtils.equals(host, "recall")) {
					isRecall = true;
				}
			}
		}

		// Clicks arriving after the activity has begun finishing are ignored; otherwise the URL,
		// if any, opens and the activity closes.
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isFinishing()) {
					return;
				}

				if (!emptyUrl) {
					openWorknet(getApplicationContext(), url);
				}

				finish();
			}
		};
		// `isBle` is reassigned above, so the listener needs this final copy to capture it.
		final boolean checkBle = isBle;
		final DialogInterface.OnClickListener bleListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isFinishing()) {
					return;
				}

				// For the check layout with Bluetooth reported `OFF`, the URL goes to
				// `WishCardBleOnActivity`, which opens it after the enable prompt; otherwise it
				// opens directly.
				if (checkBle
								&& TextUtils.equals(DeviceStatus.bluetoothState(WishCardDialogActivity.this), "OFF")) {
					WishCardBleOnActivity.open(getApplicationContext(), url);
				} else {
					if (!emptyUrl) {
						openWorknet(getApplicationContext(), url);
					}
				}

				finish();
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (isFinishing()) {
					return;
				}

				finish();
			}
		};

		// Default label when none was passed; `bindButton` applies the same default.
		if (TextUtils.isEmpty(button)) {
			button = "확 인";
		}

		// The check layout wins over the visit flag, and visit wins over call and recall; anything
		// else gets the normal layout.
		if (isBle) {
			dialog = WishCardPopupDialog.createCheck(this, title, message, button, bleListener, cancelListener);
		} else if (isVisit) {
			dialog = WishCardPopupDialog.createVisit(this, title, name, visit, wait, button, okListener, cancelListener);
		} else if (isCall) {
			dialog = WishCardPopupDialog.createCall(this, title, name, visit, button, okListener, cancelListener);
		} else if (isRecall) {
			dialog = WishCardPopupDialog.createRecall(this, title, name, visit, button, okListener, cancelListener);
		} else {
			dialog = WishCardPopupDialog.createNormal(this, title, message, button, okListener, cancelListener);
		}
	}

	private void dismissDialog() {
		if (dialog == null) {
			return;
		}

		dialog.dismiss();
		dialog = null;
	}

	/**
	 * `CLEAR_TOP` with `NEW_TASK` brings forward an existing main activity and removes activities
	 * above it; the URL travels as `gcmPushUrl` only when non-empty.
	 */
	public static void openWorknet(final Context context, final String url) {
		MainHandler.post(new MainHandler.MainTask() {

			@Override
			public void run() {
				Intent intent = new Intent(context, WorknetActivity.class);

				if (!TextUtils.isEmpty(url)) {
					intent.putExtra("gcmPushUrl", url);
				}

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
			}
		});
	}

	/**
	 * Passes no action, title, message or button, so the visit layout gets the default label, and
	 * the repeat check in `startDialog` never applies.
	 */
	public static void showWithVibration(Context context, String name, String visit, String wait, String url) {
		vibrate(context);

		startDialog(context, true, null, null, name, visit, wait, null, null, url);
	}

	private static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);
	}

	private static void startDialog(final Context context, boolean isVisit, String action, String title, 
					String name, String visit, String wait, String message, String button, String url) {

		// Skip a repeated action that carries a "_date" stamp
		if (!TextUtils.isEmpty(lastAction) && !TextUtils.isEmpty(action)) {
			Uri uri = Uri.parse(action);
			try {
				if (!TextUtils.isEmpty(uri.getQueryParameter("_date"))
								&& TextUtils.equals(lastAction, action)) {
					return;
				}
			} catch (UnsupportedOperationException e) {}
		}

		// Updated on every shown launch, so only the immediately previous action is compared.
		if (!TextUtils.isEmpty(action)) {
			lastAction = action;
		}

		final Intent intent = new Intent(context.getApplicationContext(), WishCardDialogActivity.class);
		// `SINGLE_TOP` sends a new launch to `onNewIntent` of an instance already on top, and
		// `NO_HISTORY` drops the activity once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Empty strings are never stored, so the reader gets null for both missing and empty
		// values.
		intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_ACTION_IS_VISIT", isVisit);

		if (!TextUtils.isEmpty(action)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_ACTION", action);
		}
		if (!TextUtils.isEmpty(title)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_TITLE", title);
		}
		if (!TextUtils.isEmpty(message)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_MESSAGE", message);
		}
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_NAME", name);
		}
		if (!TextUtils.isEmpty(visit)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_VISIT", visit);
		}
		if (!TextUtils.isEmpty(wait)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_WAIT", wait);
		}
		if (!TextUtils.isEmpty(button)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_BUTTON", button);
		}
		if (!TextUtils.isEmpty(url)) {
			intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_URL", url);
		}

		MainHandler.post(new MainHandler.MainTask() {

			@Override
			public void run() {
				context.getApplicationContext().startActivity(intent);
			}
		});
	}

}
