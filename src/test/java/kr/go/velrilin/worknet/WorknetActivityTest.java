/*
 * Exercises WorknetActivity, the Cordova-based main screen. The start helper marks the permission
 * notice as seen, builds the activity with a given intent and drains the main looper so the first
 * page load happens. Tests then read the last URL the WebView loaded: the local index page with
 * the portal hosts query appended, plus a paramUrl taken from a deep link, widget or push extra.
 * Other tests reach the WebView and chrome clients through Robolectric shadows to check
 * certificate errors, intro hiding, the back-key exit, the file chooser and ShortCutActivity's
 * launcher broadcast.
 */
package kr.go.velrilin.worknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorknetActivityTest {

    static final String START = "file:///android_asset/www/index.html";
    /**
     * Query suffix expected after every start page URL: it follows "?" directly when there is no
     * paramUrl, and follows "&" after one.
     */
    static final String HOSTS = "hostname=https://m.jobportal.example&webhostname=http://www.jobportal.example";

    /** The main screen after the first run (the permission notice was shown before). */
    public static WorknetActivity start(Intent intent) {
        // commit() finishes the write before build(), so onCreate already reads true and skips the
        // first-run screens.
        RuntimeEnvironment.getApplication().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("worknet.permissions.check", true).commit();
        WorknetActivity activity = Robolectric.buildActivity(WorknetActivity.class, intent).setup().get();
        // Work the activity posted during setup, such as a deferred load, must run before
        // loadedUrl can see any URL.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String loadedUrl(WorknetActivity activity) {
        // Gives null while nothing has been loaded, which is what the first-run test expects.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void firstRunShowsPermissionNoticeAndIntroBeforeLoading() {
        // Without the preference flag, the activity is expected to start both first-run screens
        // and hold back the start page.
        WorknetActivity activity = Robolectric.buildActivity(WorknetActivity.class).setup().get();
        List<String> started = new ArrayList<>();
        // Every started intent is drained into a list, because the order of the two screens is not
        // asserted.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.contains(PermissionCheckActivity.class.getName()));
        assertTrue(started.contains(IntroActivity.class.getName()));
        assertEquals(null, loadedUrl(activity));
    }

    @Test
    public void startLoadsStartPageWithPortalHostsUnderTheIntro() {
        WorknetActivity activity = start(new Intent());
        // With no extras, no paramUrl is added and the hosts query follows "?" directly.
        assertEquals(START + "?" + HOSTS, loadedUrl(activity));
        // The intro overlay stays visible while the page loads; the page hooks hide it later.
        assertEquals(View.VISIBLE, activity.introView.getVisibility());
    }

    @Test
    public void deepLinkWidgetAndShortcutPathsReachTheStartPage() {
        assertEquals(START + "?paramUrl=/regionJobsWorknet/jobsCustmadeList.do&" + HOSTS,
                loadedUrl(start(new Intent(Intent.ACTION_VIEW, Uri.parse("worknet://regionJobsWorknet/jobsCustmadeList.do")))));
        assertEquals(START + "?paramUrl=/main.do&" + HOSTS,
                loadedUrl(start(new Intent().putExtra("menuLinkUrl", "main.do"))));
        assertEquals(START + "?paramUrl=jobYoung/jobYoungMain.do&" + HOSTS,
                loadedUrl(start(new Intent().putExtra("gcmPushUrl", "jobYoung/jobYoungMain.do"))));
    }

    @Test
    public void pushUrlOnLoadedPageGoesStraightToThePortal() {
        WorknetActivity activity = start(new Intent());
        // A targeturl arriving after the page is loaded is loaded directly instead of through the
        // start page, and the explicit :443 is dropped from its host part.
        activity.setIntent(new Intent().putExtra("targeturl", "https://m.jobportal.example:443/push/list.do"));
        // Calling onResume by hand makes the activity read the replaced intent.
        activity.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.jobportal.example/push/list.do", loadedUrl(activity));
    }

    @Test
    public void pageWithABadCertificateOrPlainHttpContentIsNotLoaded() {
        WorknetActivity activity = start(new Intent());
        // Mixed content is never allowed, so the WebView blocks plain HTTP subresources on an
        // HTTPS page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());

        final List<String> answers = new ArrayList<>();
        // The handler records which of proceed or cancel the client calls; the activity shows a
        // dialog rather than answering at once.
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, new SslError(SslError.SSL_EXPIRED, new SslCertificate("m.jobportal.example", "m.jobportal.example", new Date(0), new Date(0)), "https://m.jobportal.example/"));
        // Even the dialog's positive button leads only to cancel, so the user cannot override a
        // certificate error.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("cancel"), answers);
    }

    @Test
    public void pageHooksAndVisibleIntroViewHideTheIntro() throws Exception {
        WorknetActivity activity = start(new Intent());
        // onMessage receives Cordova's page hooks; a start of the local index page leaves the
        // intro visible.
        activity.onMessage("onPageStarted", START);
        assertEquals(View.VISIBLE, activity.introView.getVisibility());
        // A finished portal page hides the intro and sets the status bar colour checked next.
        activity.onMessage("onPageFinished", "https://m.jobportal.example/main.do");
        assertEquals(View.GONE, activity.introView.getVisibility());
        assertEquals(0xff2b8bdc, activity.getWindow().getStatusBarColor());

        // Showing the intro again lets the plugin action below be seen hiding it.
        activity.setIntroVisible(true);
        final List<PluginResult> results = new ArrayList<>();
        ((SystemWebView) activity.webView).getCordovaWebView().getPluginManager().getPlugin("WorknetPlugin")
                .execute("visibleIntroView", new JSONArray("[\"gone\"]"), new CallbackContext("1", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        results.add(result);
                    }
                });
        // The plugin's change is only expected once the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.introView.getVisibility());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void backKeyWithoutOpenLayerOrHistoryAsksAgainThenExits() {
        WorknetActivity activity = start(new Intent());
        // The back key asks the page through JavaScript whether a layer is open or history exists,
        // and the callback is answered with the JSON string "N".
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"N\"");
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The first "N" only shows the exit hint toast and keeps the activity open.
        assertEquals(activity.getString(R.string.APP_CLOSE_BACK_BUTTON), toastText.getText().toString());
        assertFalse(activity.isFinishing());

        // A second press right after, again answered "N", finishes the activity.
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"N\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserAsksStorageAndCameraThenHandsThePickToThePage() {
        WorknetActivity activity = start(new Intent());
        final Uri[][] picked = new Uri[1][];
        WebView webView = activity.webView;
        // Opening the chooser first causes a permission request with code 1414 rather than
        // starting an intent.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        assertEquals(1414, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The permissions are granted in the shadow before the callback, since the activity
        // re-checks the granted state and does not read the empty arrays passed to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1414, new String[0], new int[0]);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri image = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK with the picked URI as data reaches the page's callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
    }

    @Test
    public void youthShortcutIsRequestedWithItsStartPath() {
        ShortCutActivity activity = Robolectric.buildActivity(ShortCutActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("worknetshortcut://jobyoung"))).setup().get();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
        assertEquals("청년 워크넷", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WorknetActivity.class.getName(), target.getComponent().getClassName());
        // The shortcut opens WorknetActivity with a gcmPushUrl carrying the version code and a
        // shortcut referer, so that path reaches the start page as paramUrl.
        assertEquals("jobYoung/jobYoungMain.do?versionCode=30101&referer=shortcut", target.getStringExtra("gcmPushUrl"));
        assertTrue(activity.isFinishing());
    }
}
