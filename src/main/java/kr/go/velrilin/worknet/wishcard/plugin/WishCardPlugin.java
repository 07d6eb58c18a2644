/*
 * Bridges Cordova JavaScript calls to Android permission prompts and then to device-status
 * reporting, a Bluetooth check, a sound QR scan run by SqrScanService, and an in-process SoundQR
 * decoder. Each permission-gated action stores its CallbackContext in a field and asks for a
 * permission. onRequestPermissionResult then routes by request code to the matching continuation,
 * which answers the stored callback at most once and clears it. Decoder runs restart after errors
 * until the deadline is close. The static decoder field and captured references let stale
 * listeners and timers return without effect.
 */
package kr.go.velrilin.worknet.wishcard.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.soldatra.soundqr.dec.sdk.DecodeListener;
import com.soldatra.soundqr.dec.sdk.SoundQrDecoderWrapper;

import kr.go.velrilin.worknet.wishcard.util.DeviceStatus;
import kr.go.velrilin.worknet.wishcard.util.MainHandler;
import kr.go.velrilin.worknet.wishcard.util.MicrophoneStatus;
import kr.go.velrilin.worknet.wishcard.service.BleScanService;
import kr.go.velrilin.worknet.wishcard.service.SqrScanService;
import kr.go.velrilin.worknet.wishcard.service.WishCardService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishCardPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("checkUserSet".equals(action)) {
            checkCallback = callbackContext;
            cordova.requestPermissions(this, REQUEST_CHECK_USER_SET,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO});
        } else if ("checkBle".equals(action)) {
            bleScanCallback = callbackContext;
            cordova.requestPermission(this, REQUEST_BLE_PERMS, Manifest.permission.ACCESS_FINE_LOCATION);
        } else if ("sqrScan".equals(action)) {
            sqrScanCallback = callbackContext;
            // Argument 0 is the scan duration in milliseconds; optInt falls back to 10000 when it
            // is absent or not numeric.
            sqrScanDuration = args.optInt(0, DEFAULT_SQR_SCAN_DURATION);
            cordova.requestPermission(this, REQUEST_SQR_PERMS, Manifest.permission.RECORD_AUDIO);
        } else if ("startDecoder".equals(action)) {
            decoderCallback = callbackContext;
            // optString yields an empty string when argument 0 is absent; only a decoded text
            // equal to this value counts as success.
            expectedResult = args.optString(0);
            decoderTimeout = args.optInt(1, DEFAULT_SQR_SCAN_DURATION);
            cordova.requestPermission(this, REQUEST_DECODER_PERMS, Manifest.permission.RECORD_AUDIO);
        } else if ("logon".equals(action) || "logout".equals(action)) {
            // 방문카드 서비스에 로그인(고객번호) 또는 로그아웃을 알린다.
            Intent intent = new Intent(cordova.getActivity().getApplicationContext(), WishCardService.class);
            if ("logon".equals(action)) {
                intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_LOGON");
                intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_CUST_NO", args.optString(0));
            } else {
                intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_LOGOUT");
            }
            // The callback succeeds as soon as the intent is handed to startService, without
            // waiting for the service to act on it.
            cordova.getActivity().getApplicationContext().startService(intent);
            callbackContext.success();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs after the permission dialog whether or not access was granted, and reports the current
     * location and microphone states instead of the grant result. A JSONException is only printed,
     * so the object may lack a key. With no usable activity the callback succeeds with no payload.
     * It is cleared in every case.
     */
    private void sendLocationStatus () {
        if (checkCallback != null) {
            boolean complete = false;
            Activity activity = getActivity();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("LOC_STATUS", DeviceStatus.locationState(context));
                    obj.put("REC_STATUS", MicrophoneStatus.microphoneState(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                checkCallback.success(obj);
                complete = true;
            }
            if (!complete) {
                checkCallback.success();
            }
        }
        checkCallback = null;
    }

    private CallbackContext checkCallback; // 위치정보, 마이크 권한 확인 응답 콜백

    /**
     * 10*1000 = 10000 ms is the default for both the SQR scan duration and the decoder timeout.
     */
    private static final int DEFAULT_SQR_SCAN_DURATION = 10*1000;
    private CallbackContext bleScanCallback = null;
    private CallbackContext sqrScanCallback = null;
    private CallbackContext decoderCallback = null;
    private int sqrScanDuration = DEFAULT_SQR_SCAN_DURATION; // set default scan duration


    // 블루투스 상태 확인
    private void checkBleState() {
        Activity activity = getActivity();
        if (activity == null) {
            finishBleScan();
            return;
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            finishBleScan();
            return;
        }
        String state = DeviceStatus.bluetoothState(activity);
        if (TextUtils.equals(state, "OFF")) {
            // OS 설정에서 블루투스를 ON 하도록 유도한다.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            cordova.startActivityForResult(this, intent, REQUEST_BLE_SET);
            return;
        }
        finishBleScan();
    }

    /**
     * Succeeds with no payload whatever the Bluetooth state turned out to be, then asks
     * BleScanService to check, provided the activity is still usable.
     */
    private void finishBleScan() {
        if (bleScanCallback != null) {
            bleScanCallback.success();
            bleScanCallback = null;
        }
        Activity activity = getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            BleScanService.checkBle(context);
        }
    }

    // sound qr 스캔을 시작한다.
    private void startSqrScan() {
        Activity activity = getActivity();
        if (activity == null) {
            sqrNotActivity();
            return;
        }
        if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // 거부된 경우 공지하고 종료한다.
            sendSqrResult("DENY");
            sqrNotActivity();
            return;
        }
        if (sqrResultReceiver == null) {
            Context appContext = getAppContext();
            if (appContext != null) {
                sqrResultReceiver = new BroadcastReceiver() {
                    // Per-receiver flag: once API_SEND has arrived, a later SCAN_FAIL is ignored
                    // and the request stays open for another code. API_SEND itself never answers
                    // the callback.
                    boolean apiSent;
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String resultCode = intent.getStringExtra("kr.go.velrilin.worknet.EXTRA_SQR_RESULT");
                        if (TextUtils.equals("API_SEND", resultCode)) {
                            // API 수신 표시한다.
                            apiSent = true;
                            return;
                        }
                        if (apiSent && TextUtils.equals("SCAN_FAIL", resultCode)) {
                            return;
                        }
                        sendSqrResult(resultCode);
                        // sendSqrResult has already cleared the callback, so this call sends no
                        // second answer. The same holds after DENY.
                        sqrNotActivity();
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction("kr.go.velrilin.worknet.ACTION_SQR_RESULT");
                // From API 33 the export flag can be given. RECEIVER_NOT_EXPORTED limits delivery
                // to broadcasts sent by this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(sqrResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(sqrResultReceiver, filter);
                }
            }
        }
        SqrScanService.requestScan(activity, sqrScanDuration);
    }

    /**
     * Unregisters before answering, so broadcasts that arrive after the first answer are not
     * delivered here.
     */
    private void sendSqrResult(String resultCode) {
        unregisterSqrReceiver();
        if (sqrScanCallback != null) {
            sqrScanCallback.success(resultCode);
            sqrScanCallback = null;
        }
    }

    private void sqrNotActivity() {
        sendSqrResult("NOT_ACTIVITY");
    }

    private void unregisterSqrReceiver() {
        if (sqrResultReceiver != null) {
            Context appContext = getAppContext();
            // If no context is available the receiver stays registered, but the field is still
            // cleared, so the next scan registers a fresh one.
            if (appContext != null) {
                appContext.unregisterReceiver(sqrResultReceiver);
            }
            sqrResultReceiver = null;
        }
    }

    private BroadcastReceiver sqrResultReceiver;

    // SOUND QR 디코더 실행
    private void startDecoder() {
        if (getActivity() == null) {
            decoderNotActivity();
            return;
        }
        if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // 거부된 경우 공지하고 종료한다.
            sendDecoderResult("DENY");
            decoderNotActivity();
            return;
        }
        stopDecoder();
        scanStartTime = System.currentTimeMillis();
        scanWithDecoder();
    }

    private long scanStartTime;
    /**
     * Static, so one decoder is shared by every plugin instance in the process.
     */
    private static SoundQrDecoderWrapper decoder;

    private void scanWithDecoder() {
        if (cordova == null || cordova.getActivity() == null) {
            return;
        }
        Context context = cordova.getActivity().getApplicationContext();
        SoundQrDecoderWrapper wrapper = new SoundQrDecoderWrapper(context);
        decoder = wrapper;
        // The identity of this run's wrapper. Once stopDecoder or a newer run replaces the field,
        // callbacks from this wrapper return early.
        final SoundQrDecoderWrapper checker = wrapper;
        // The request's callback: once it is answered or a new request replaces it, this run's
        // pending retry and timeout return without effect.
        final CallbackContext request = decoderCallback;
        decoder.setListener(new DecodeListener() {
            @Override
            public void onError(int code, String message) {
                if (checker != decoder) {
                    return; // 중지된 후 실행된 에러 메시지
                }
                stopDecoder();
                long now = System.currentTimeMillis();
                // Retries only while more than 3 s remain. With a timeout of 10000, an error 7500
                // ms after the start gives 10000 < 10500, so SCAN_FAIL is sent; an error at 6000
                // ms gives 10000 < 9000, which is false, so a retry is scheduled.
                if (scanStartTime + decoderTimeout < now + 3000) {
                    sendDecoderResult("SCAN_FAIL");
                    decoderNotActivity();
                    return;
                }
                // The retry starts a new wrapper after 1000 ms on the main thread, and only if the
                // same request is still waiting.
                MainHandler.postDelayed(new MainHandler.MainTask() {
                    @Override
                    public void run() {
                        if (request != decoderCallback) {
                            return;
                        }
                        scanWithDecoder();
                    }
                }, 1000);
            }

            @Override
            public void onResult(String result) {
                if (checker != decoder) {
                    return; // 중지된 후 전달된 결과
                }
                // A decoded value that differs from expectedResult is ignored, and the decoder
                // keeps listening.
                if (TextUtils.equals(expectedResult, result)) {
                    stopDecoder();
                    sendDecoderResult("OK");
                    decoderNotActivity();
                }
            }
        });
        wrapper.start(false, 0);
        // 타임아웃 시 스캔을 중단한다.
        MainHandler.postDelayed(new MainHandler.MainTask() {
            @Override
            public void run() {
                if (request != decoderCallback) {
                    return;
                }
                stopDecoder();
                sendDecoderResult("SCAN_FAIL");
                decoderNotActivity();
            }
        }, decoderTimeout);
    }

    /**
     * Stops only a running decoder, but always releases it. Setting the field to null makes every
     * outstanding listener's checker comparison fail.
     */
    private void stopDecoder() {
        if (decoder != null) {
            if (decoder.isRunning()) {
                decoder.stop();
            }
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Answers at most once per request; the null check turns later calls into no-ops.
     */
    private void sendDecoderResult(String resultCode) {
        if (decoderCallback != null) {
            decoderCallback.success(resultCode);
            decoderCallback = null;
        }
    }

    private String expectedResult;
    private int decoderTimeout = DEFAULT_SQR_SCAN_DURATION;

    private void decoderNotActivity() {
        sendDecoderResult("NOT_ACTIVITY");
    }

    // 권한 요청 관련 코드
    private static final int REQUEST_CHECK_USER_SET = 180;
    private static final int REQUEST_BLE_PERMS = 182;
    private static final int REQUEST_SQR_PERMS = 183;
    private static final int REQUEST_DECODER_PERMS = 184;
    // BLE 설정 관련 코드
    private static final int REQUEST_BLE_SET = 181;

    // WishCard 권한 요청시 성공 결과 값을 콜백해준다.
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CHECK_USER_SET) {
            // 위치정보, 마이크 권한 상태 요청: 결과 전달
            sendLocationStatus();
            return;
        }
        if (requestCode == REQUEST_BLE_PERMS) {
            // BLE 스캔 권한 요청 응답
            Activity activity = getActivity();
            if (activity != null) {
                // BLE 스캔을 중지하고 서비스를 다시 확인한다.
                Context context = activity.getApplicationContext();
                // Stops any BLE scan, then asks for a check; both go through the main-thread queue
                // in this order.
                BleScanService.requestStopScan(context);
                BleScanService.checkBle(context);
            }
            // Continues only if a checkBle request is still waiting for its answer.
            if (bleScanCallback != null) {
                checkBleState();
            }
            return;
        }
        if (requestCode == REQUEST_SQR_PERMS) {
            // 오디오 권한 획득
            Activity activity = getActivity();
            if (activity != null) {
                // stop
                Context context = activity.getApplicationContext();
                // Any running sound QR scan is stopped before warmUp and before startSqrScan
                // issues a new request.
                SqrScanService.requestStop(context);
                // warmUp
                SqrScanService.warmUp(context);
            }
            if (sqrScanCallback != null) {
                startSqrScan();
            }
            return;
        }
        if (requestCode == REQUEST_DECODER_PERMS) {
            // 오디오 권한 획득
            if (decoderCallback != null) {
                startDecoder();
            }
        }
    }

    // 블루투스 설정 요청 결과를 받으면 BLE 처리를 마무리한다.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_BLE_SET) {
            finishBleScan();
        }
    }

    /**
     * Returns null when Cordova or its activity is missing or the activity is finishing. Callers
     * treat null as NOT_ACTIVITY or finish the request early.
     */
    private Activity getActivity() {
        if (cordova == null) {
            return null;
        }
        Activity activity = cordova.getActivity();
        if (activity == null) {
            return null;
        }
        if (activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    /**
     * Unlike getActivity, this does not reject a finishing activity, so the receiver can still be
     * registered or unregistered while the screen closes.
     */
    private Context getAppContext() {
        if (cordova == null) {
            return null;
        }
        Activity activity = cordova.getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getApplicationContext();
    }

}
