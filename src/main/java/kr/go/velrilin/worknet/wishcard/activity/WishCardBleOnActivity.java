/*
 * Asks the system to switch Bluetooth on, then opens the main screen with an optional URL once the
 * prompt has been answered. `open()` posts the launch with the URL as an extra. On a fresh start
 * at API 18 or later, `onCreate` runs `checkBluetooth`, which either starts the system enable
 * request or finishes at once. `onActivityResult` reads the same extra back and hands it to
 * `WishCardDialogActivity.openWorknet`.
 */
package kr.go.velrilin.worknet.wishcard.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import kr.go.velrilin.worknet.wishcard.util.MainHandler;

public class WishCardBleOnActivity extends Activity {

	/**
	 * Request code matched in `onActivityResult`; results with any other code are ignored there.
	 */
	static final int REQUEST_ENABLE_BT = 18383;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on a fresh start: after recreation the pending request's result still arrives
		// through `onActivityResult`, so checking again would start a second request.
		if (savedInstanceState == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				checkBluetooth();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// `resultCode` is not checked, so the URL is opened whether the user allowed or declined.
		if (requestCode == REQUEST_ENABLE_BT) {
			String url = getIntent().getStringExtra("kr.go.velrilin.worknet.wishcard.EXTRA_URL");
			if (!TextUtils.isEmpty(url)) {
				WishCardDialogActivity.openWorknet(getApplicationContext(), url);
			}

			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void checkBluetooth() {
		BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter btAdapter = btManager.getAdapter();

		// A device with no adapter also gets the enable request instead of finishing.
		if (btAdapter == null || !btAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			// When Bluetooth is already on, the activity closes without opening the URL extra.
			finish();
		}
	}

	public static void open(final Context context, final String url) {
		MainHandler.post(new MainHandler.MainTask() {

			@Override
			public void run() {
				Intent intent = new Intent(context.getApplicationContext(), WishCardBleOnActivity.class);
				// `NEW_TASK` is needed because the start uses the application context rather than
				// an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);

				if (!TextUtils.isEmpty(url)) {
					intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_URL", url);
				}
				context.startActivity(intent);
			}
		});
	}

}
