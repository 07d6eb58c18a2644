/*
 * Checks, for one Activity, whether the GPS provider is on and whether both location permissions
 * are granted, and opens the system location settings or the runtime permission prompt. Answers
 * from those screens return to the Activity through onActivityResult with code 2000, and through
 * onRequestPermissionsResult with code 3555 or the caller's code, so the Activity must handle the
 * same codes. Below API 23 permissions are granted at install, so the check passes and no prompt
 * is shown.
 */
package kr.go.velrilin.worknet.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import kr.go.velrilin.worknet.util.Logger;

public class GpsManager {
    private Activity activity;

    // 위치서비스 권한 확인
    String[] locationPermissions = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    public GpsManager(Activity activity) {
        this.activity = activity;
    }

    public boolean isGpsOn() {
        boolean gpsEnabled;

        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        // Without a LocationManager the GPS is reported as off.
        if (locationManager != null) {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            gpsEnabled = false;
        }

        Logger.debug("GpsManager", "gps is on : "+gpsEnabled);

        return gpsEnabled;
    }

    public void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(intent, 2000);
    }

    public boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean ret = false;

        // The loop stops at the first permission that is not granted, so true needs both. Coarse
        // granted with fine denied returns false.
        for(String permission : locationPermissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

            if(!hasPermission) {
                ret = hasPermission;
                break;
            } else {
                ret = true;
            }
        }

        return ret;
    }

    public void showPermissionDialog() {
        Logger.debug("GpsManager", "showPermissionDialog");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(locationPermissions, 3555);
        }
    }

    /**
     * Same as showPermissionDialog, except that the caller picks the request code.
     */
    public void requestLocationPermission(int requestCode) {
        Logger.debug("GpsManager", "showPermissionDialog");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(locationPermissions, requestCode);
        }
    }
}
