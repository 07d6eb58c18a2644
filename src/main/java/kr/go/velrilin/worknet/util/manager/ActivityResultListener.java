/*
 * Callback through which an activity hands its activity results and permission-request results to
 * a registered object.
 */
package kr.go.velrilin.worknet.util.manager;

import android.content.Intent;

/**
 * activity에서 이벤트를 받기 위한 listener 
 */
public interface ActivityResultListener {
  public void onActivityResult(int requestCode, int resultCode,Intent data);

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
