/*
 * An unbound Android service that reads the action of each start intent and posts the matching
 * task to the main thread through MainHandler. Static helpers let callers such as the plugin queue
 * work without building intents themselves. On devices without Bluetooth LE support the service
 * stops itself as soon as it is started.
 */
package kr.go.velrilin.worknet.wishcard.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import kr.go.velrilin.worknet.wishcard.util.MainHandler;

public class BleScanService extends Service {

    /**
     * These action strings are private, so only the helpers in this class can build intents for
     * them.
     */
    private static final String ACTION_CHECK_BLE = "kr.go.velrilin.worknet.wishcard.ACTION_CHECK_BLE";
    private static final String ACTION_START_SCAN_BLE = "kr.go.velrilin.worknet.wishcard.ACTION_START_SCAN_BLE";
    private static final String ACTION_STOP_SCAN_BLE = "kr.go.velrilin.worknet.wishcard.ACTION_STOP_SCAN_BLE";

    // BLE 스캔 중단 작업
    private final MainHandler.MainTask stopTask = new MainHandler.MainTask() {
        @Override
        public void run() {
        }
    };
    // 블루투스 상태 확인 작업
    private final MainHandler.MainTask checkTask = new MainHandler.MainTask() {
        @Override
        public void run() {
        }
    };

    // BLE 스캔 작업
    private final MainHandler.MainTask scanTask = new MainHandler.MainTask() {
        @Override
        public void run() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // JELLY_BEAN_MR2 is API 18, the first level with the platform Bluetooth LE API; devices
        // below it, or without the LE feature, stop the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // BLE 미지원 기기에서는 서비스를 종료한다.
            stopSelf();
            // The base Service implementation returns START_STICKY, which is why the system may
            // restart the service later with a null intent.
            return super.onStartCommand(intent, flags, startId);
        }
        if (intent == null) {
            // 시스템이 서비스를 재시작한 경우 intent가 null로 전달된다.
            MainHandler.post(checkTask);
            return super.onStartCommand(intent, flags, startId);
        }
        // An action that matches none of the three constants posts no task.
        String action = intent.getAction();
        if (TextUtils.equals(action, ACTION_CHECK_BLE)) {
            MainHandler.post(checkTask);
        } else if (TextUtils.equals(action, ACTION_START_SCAN_BLE)) {
            MainHandler.post(scanTask);
        } else if (TextUtils.equals(action, ACTION_STOP_SCAN_BLE)) {
            MainHandler.post(stopTask);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns at once; the posted task runs later on the main thread.
     */
    public static void checkBle(Context context) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
            }
        });
    }

    // BLE 스캔 중지를 요청한다.
    public static void requestStopScan(Context context) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
                context.startService(new Intent(context, BleScanService.class)
                        .setAction(ACTION_STOP_SCAN_BLE));
            }
        });
    }
}
