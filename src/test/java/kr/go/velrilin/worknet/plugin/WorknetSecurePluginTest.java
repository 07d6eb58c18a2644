/*
 * Checks how WorknetSecurePlugin handles the V3 companion app on a freshly started main screen.
 * plugin() builds that screen, which shows an install prompt by itself when the companion is
 * missing. run executes one action with no arguments and captures the result it sends, or leaves
 * null when nothing has been sent yet. AppInterfaceService.install makes the companion present
 * before an action runs or, for installV3, before the deferred onResume answer.
 */
package kr.go.velrilin.worknet.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.telsarix.v3mobileplus.interfaces.AppInterfaceService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.WorknetActivityTest;

@RunWith(RobolectricTestRunner.class)
public class WorknetSecurePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WorknetActivity activity;

    /**
     * Each call builds a new main screen and stores it in activity, so any dialog checked
     * afterwards belongs to that start.
     */
    private CordovaPlugin plugin() {
        activity = WorknetActivityTest.start(new Intent());
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("WorknetSecurePlugin");
    }

    private static PluginResult[] run(CordovaPlugin plugin, String action) throws Exception {
        // A one-element array lets the anonymous callback store the result where the caller can
        // see it, or leave null when the plugin answers later.
        final PluginResult[] result = new PluginResult[1];
        plugin.execute(action, new JSONArray(), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        return result;
    }

    @Test
    public void withoutCompanionMainScreenAsksToInstallAndCheckV3AnswersNot() throws Exception {
        CordovaPlugin plugin = plugin();
        // Starting the screen without the companion raises the install confirmation dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notification_confirm_V3_install_check),
                shadowOf(dialog).getMessage().toString());
        // checkV3 answers "NOT" while the companion is missing.
        assertEquals("NOT", run(plugin, "checkV3")[0].getStrMessage());
    }

    @Test
    public void installV3OpensStoreAndAnswersOnResume() throws Exception {
        CordovaPlugin plugin = plugin();
        // Clears intents from setup so the next one read is the store intent.
        shadowOf(app).clearNextStartedActivities();
        PluginResult[] result = run(plugin, "installV3");
        // installV3 opens the store and holds its callback instead of answering at once.
        assertNull(result[0]);
        assertEquals("market://details?id=com.telsarix.v3mobileplus", shadowOf(app).getNextStartedActivity().getDataString());

        AppInterfaceService.install(app);
        // On resume, with the companion now installed, the held callback answers "INSTALL".
        plugin.onResume(false);
        assertEquals("INSTALL", result[0].getStrMessage());
    }

    @Test
    public void checkSecureWithCompanionAnswersTheClientsSignatureRefusal() throws Exception {
        AppInterfaceService.install(app);
        // With the companion present, checkSecure passes on the client's error text, here
        // "ERR_UNKNOWN_107", instead of a success.
        assertEquals("ERR_UNKNOWN_107", run(plugin(), "checkSecure")[0].getStrMessage());
    }

    @Test
    public void stopV3AnswersSuccess() throws Exception {
        AppInterfaceService.install(app);
        PluginResult result = run(plugin(), "stopV3")[0];
        // stopV3 answers with status OK.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }
}
