package kr.go.velrilin.worknet.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * 기기 정보 초기화 (기기 고유 id, 앱 버전)
 */
public class WorknetInitializer {

    private final Context context;

    /**
     * 기기 고유 id 가 없으면 만들어 저장한다.
     */
    public WorknetInitializer(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
        if (!prefs.contains("deviceId")) {
            prefs.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
        }
    }

    /**
     * 기기 고유 id (설치 시 한 번 만들어져 바뀌지 않음)
     */
    public String getDeviceId() {
        return context.getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).getString("deviceId", "");
    }

    /**
     * 앱 버전명
     */
    public String getVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("WorknetInitializer", e.toString());
            return "";
        }
    }
}
