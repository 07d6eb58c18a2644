package kr.go.velrilin.worknet.wishcard.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 마이크 상태 확인 유틸리티.
 */
public class MicrophoneStatus {

    private static final String PACKAGE_NAME = "kr.go.velrilin.worknet";

    /**
     * 녹음 권한이 있으면 "ON", 없으면 "OFF".
     */
    public static String microphoneState(Context context) {
        return hasRecordAudioPermission(context) ? "ON" : "OFF";
    }

    /**
     * 워크넷 앱의 패키지에서 실행 중인지 확인한다.
     */
    public static boolean isKnownApp(Context context) {
        return PACKAGE_NAME.equals(context.getPackageName());
    }

    /**
     * 기기에 마이크가 있는지 확인한다.
     */
    public static boolean supportsMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * RECORD_AUDIO 권한이 있는지 확인한다.
     */
    public static boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
