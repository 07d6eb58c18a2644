package kr.go.velrilin.worknet.location;

/**
 * Outcomes that a location check reports back to its caller.
 */
public interface LocationCallback {
    public void onPermissionGranted();
    public void onPermissionDenied();
    public void onGpsOff();
}
