package kr.go.velrilin.worknet;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Splash screen shown for 2 seconds. On the first run it then opens the permission explanation
 * screen; on later runs it just closes.
 */
public class IntroActivity extends AppCompatActivity {

    ImageView animView;
    boolean permissionCheckStarted = false;
    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        animView = findViewById(R.id.anim_view);

        // The layout's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable aniDrawable = (AnimationDrawable) animView.getDrawable();
        aniDrawable.setCallback(animView);
        aniDrawable.setOneShot(false);
        aniDrawable.start();
    }



    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set only after the permission screen was started, so returning from it
        // closes the intro.
        if(permissionCheckStarted) {
            finish();
        }

        // -- 2초 후에 인트로 종료 또는 접근권한 안내 페이지로 이동 ----
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // isPermissionChecked stores true on its first call, so the explanation screen
                // opens only once per install.
                if(IntroActivity.this.isPermissionChecked()) {
                    // -- 인트로 페이지 끝 ---
                    finish();
                    return;
                }

                // --- 접근권한 설명 동의 페이지로 이동 ---
                openPermissionCheck();

            }
        }, 2000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 화면을 떠나면 예약된 인트로 종료를 취소 (onResume 에서 다시 예약)
        handler.removeCallbacksAndMessages(null);

        // 인텐트 전환 시 페이드 아웃 애니메이션 설정.
        this.overridePendingTransition(0, R.anim.fade_out);
    }


    /**
     * 접근권한 설명 동의 여부 조회
     */
    public boolean isPermissionChecked() {

        // 기본 : false
        boolean result = getSharedPreferences("WorknetPreferences", MODE_PRIVATE).getBoolean("worknet.permissions.check", false);

        // Returns false only on the very first call. The flag is saved before the user sees the
        // explanation page.
        if(result) {
            return true;
        }

        // 접근권한 설명 동의 여부 저장
        getSharedPreferences("WorknetPreferences", MODE_PRIVATE).edit().putBoolean("worknet.permissions.check", true).apply();

        return false;

    }

    /**
     * 접근권한 설명 및 동의 창 오픈
     */
    private void openPermissionCheck() {

        // -- 접근권한 설명 및 동의페이지 실행 ----
        startActivity(new Intent(this, PermissionCheckActivity.class));
        permissionCheckStarted = true;
    }
}
