/*
 * Runs without a screen: it reads the data URI of the launching intent and broadcasts a launcher
 * request to install a home-screen shortcut that opens WorknetActivity, then finishes. A URI
 * containing "jobyoung" gets a youth-branded shortcut that carries a start path as the extra
 * gcmPushUrl, and it also fires a background request that counts shortcut installs. Any other URI
 * gets a plain shortcut with the app icon.
 */
package kr.go.velrilin.worknet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import kr.go.velrilin.worknet.util.Logger;

public class ShortCutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The instance is created only to read its class name for the shortcut target.
        WorknetActivity worknetActivity = new WorknetActivity();

        Uri intentUri = getIntent().getData();
        Logger.debug("ShortCutActivity", " uri === " + intentUri);

        // This is a case-sensitive substring test anywhere in the URI, so ".../jobyoung/..." takes
        // this branch and ".../JobYoung/..." does not.
        if(intentUri.toString().indexOf("jobyoung") > -1) {
            Intent next = new Intent(Intent.ACTION_MAIN);
            String className = worknetActivity.getClass().getName();
            next.setClassName(this, className);

            // WorknetActivity receives this relative path as the extra gcmPushUrl when it is
            // started from the shortcut.
            next.putExtra("gcmPushUrl", "jobYoung/jobYoungMain.do?versionCode=30101&referer=shortcut");

            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, next);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "청년 워크넷");
            intent
                    .putExtra(
                            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(this,
                                    R.drawable.icon_jobyoung));
            // A false "duplicate" asks the launcher not to add a second icon with the same name.
            intent.putExtra("duplicate", false);


            // 바로가기 설치 횟수 집계 요청
            Thread thread = new Thread() {
                // This runs off the main thread because Android rejects network I/O there. Opening
                // and closing the input stream is enough to send the counting request, the
                // response body is ignored, and a failure is only logged.
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL("https://m.work.go.kr/jobYoung/jynEmpSpt/shortcutDownloadCount.do" );
                        conn = (HttpURLConnection) url.openConnection();
                        conn.getInputStream().close();

                    } catch (Exception e) {
                        Log.e("ShortCutActivity", e.toString());
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            };
            thread.start();


            // The shortcut broadcast goes out at once and does not wait for the counting request
            // to finish.
            sendBroadcast(intent);

        } else {

            Intent next = new Intent(Intent.ACTION_MAIN);
            String className = worknetActivity.getClass().getName();
            next.setClassName(this, className);

            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, next);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "워크넷");
            intent
                    .putExtra(
                            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource.fromContext(this,
                            R.mipmap.ic_launcher));
            // The plain shortcut carries no gcmPushUrl extra, so WorknetActivity opens with its
            // default start.
            intent.putExtra("duplicate", false);
            sendBroadcast(intent);

        }

        // 화면 없이 바로가기 요청만 하고 종료
        finish();
    }
}
