package kr.go.velrilin.worknet.wishcard.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 블루투스, 위치정보 상태 확인 유틸리티. 상태는 "ON" 또는 "OFF" 로 반환한다.
 */
public class DeviceStatus {

    /**
     * 블루투스 어댑터가 켜져 있으면 "ON", 없거나 꺼져 있으면 "OFF".
     */
    public static String bluetoothState(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled() ? "ON" : "OFF";
    }

    /**
     * 위치정보(ACCESS_FINE_LOCATION) 권한이 있으면 "ON", 없으면 "OFF".
     */
    public static String locationState(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? "ON" : "OFF";
    }
}
