/*
 * Shows three HTML-formatted permission explanations and one button that starts a location
 * permission request through GpsManager. The screen closes either as soon as the button is pressed
 * on devices older than Android 6.0 or when the permission result for request code 7000 comes
 * back.
 */
package kr.go.velrilin.worknet;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.go.velrilin.worknet.location.GpsManager;

public class PermissionCheckActivity extends AppCompatActivity implements View.OnClickListener {

    Button requestButton;
    TextView permissionDesc1;
    TextView permissionDesc2;
    TextView permissionDesc3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_check);

        requestButton = findViewById(R.id.permission_request_button);
        requestButton.setOnClickListener(this);

        permissionDesc1 = findViewById(R.id.permission_desc_1);
        permissionDesc1.setText(Html.fromHtml(getString(R.string.permission_desc_1)));

        permissionDesc2 = findViewById(R.id.permission_desc_2);
        permissionDesc2.setText(Html.fromHtml(getString(R.string.permission_desc_2)));

        permissionDesc3 = findViewById(R.id.permission_desc_3);
        permissionDesc3.setText(Html.fromHtml(getString(R.string.permission_desc_3)));
    }


    /**
     * 접근 권한 확인 실행
     */
    private void requestPermission() {

        // Runtime permission prompts only exist from Android 6.0 (API 23) on, so older devices
        // have nothing to ask and the screen just closes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        // --- 접근권한 확인 실행 ---
        GpsManager manager = new GpsManager(this);
        // The code 7000 must match the one checked in onRequestPermissionsResult, or the screen
        // would stay open after the user answers.
        manager.requestLocationPermission(7000);
    }



    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.permission_request_button) {
            requestPermission();
        }
    }

    /**
     * 권한 요청 결과
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The screen closes whether the permission was granted or denied, because grantResults is
        // never inspected.
        if(requestCode == 7000) {
            finish();
            return;
        }
    }
}
