/*
 * Robolectric tests for FCMService. One test feeds a data message straight into onMessageReceived
 * and inspects the posted notification and the intent behind its tap. The other calls onNewToken,
 * checks the token in WorknetPreferences at once, then polls the StandInServer for the portal
 * registration. That registration arrives from another thread, and WorknetActivity is started
 * before the service.
 */
package kr.go.velrilin.worknet.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.WorknetActivityTest;
import kr.go.velrilin.worknet.util.WorknetInitializer;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    @Test
    public void pushMessageIsShownAndItsTapOpensTheTargetPage() {
        // create() runs onCreate, so the service has a working context; no start command is sent
        // because the test calls the callbacks itself.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // Only the data entries matter here; the messageid value 77 reappears in the expected tap
        // URL below.
        service.onMessageReceived(new RemoteMessage.Builder("worknet@fcm.googleapis.com")
                .addData("title", "맞춤 채용정보").addData("message", "새 채용정보 3건")
                .addData("targeturl", "/regionJobsWorknet/jobsCustmadeList.do").addData("messageid", "77").build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws IndexOutOfBoundsException, rather than failing an assertion, if no
        // notification was posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("맞춤 채용정보", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the PendingIntent, so the tap target is checked without
        // performing the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WorknetActivity.class.getName(), tap.getComponent().getClassName());
        // The expected URL is the targeturl value with the message id appended as a query,
        // ?messageId=77.
        assertEquals("/regionJobsWorknet/jobsCustmadeList.do?messageId=77", tap.getStringExtra("targeturl"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithThePortal() throws Exception {
        StandInServer server = new StandInServer().start();
        try {
            WorknetActivityTest.start(new Intent()); // the main screen sets the plugin manager's context
            Robolectric.buildService(FCMService.class).create().get().onNewToken("fcm-token-2");
            Context app = RuntimeEnvironment.getApplication();
            assertEquals("fcm-token-2", app.getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).getString("firebase.push.token", null));
            // The device id is computed from the same application context, so both server lookups
            // use it as the key.
            String deviceId = new WorknetInitializer(app).getDeviceId();
            // Polls up to 200 times at 50 ms, about 10 seconds, until both records exist. If time
            // runs out, the get calls below fail with NullPointerException.
            for (int i = 0; i < 200 && (server.pushRegistration(deviceId) == null || server.device(deviceId) == null); i++) {
                Thread.sleep(50);
            }
            assertEquals("fcm-token-2", server.pushRegistration(deviceId).get("PUSH_TOKEN").getAsString());
            assertEquals("ADR", server.device(deviceId).get("moblOsSecd").getAsString());
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }
}
