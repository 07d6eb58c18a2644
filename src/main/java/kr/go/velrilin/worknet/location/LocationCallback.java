package kr.go.velrilin.worknet.location;

/**
 * What WorknetActivity hands back to a location request: the location settings screen or the
 * app settings screen was closed, or the location permission request was answered.
 */
public interface LocationCallback {
    public void onLocationSettingsClosed();
    public void onAppSettingsClosed();
    public void onPermissionResult();
}
