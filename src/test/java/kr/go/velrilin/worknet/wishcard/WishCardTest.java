/*
 * Tests WishCardPlugin with WishCardService, SqrScanService and WishCardDialogActivity together.
 * Each test starts WorknetActivity, takes the plugin from its Cordova web view and calls actions,
 * recording every PluginResult message in answers. Robolectric only queues service starts, so
 * runServices drains that queue by hand: WishCardService runs as an intent service, and
 * SqrScanService starts go to one shared controller. Booking data flows from the logon service
 * through WishCardPreferences and PreferenceCache into the window the sound scan checks, and the
 * tests edit that cached object directly.
 */
package kr.go.velrilin.worknet.wishcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.WorknetActivityTest;
import kr.go.velrilin.worknet.wishcard.activity.WishCardDialogActivity;
import kr.go.velrilin.worknet.wishcard.model.BookingParams;
import kr.go.velrilin.worknet.wishcard.plugin.WishCardPlugin;
import kr.go.velrilin.worknet.wishcard.service.SqrScanService;
import kr.go.velrilin.worknet.wishcard.service.WishCardService;
import kr.go.velrilin.worknet.wishcard.util.PreferenceCache;
import standin.server.StandInServer;

/**
 * The visit card through its plugin and services, against the stand-in visit-card server (reached
 * by host name) and the stand-in sound-code decoder (which hears what Robolectric's microphone is
 * fed). The test plays the system's part: it answers permission requests and runs the services
 * that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WishCardTest {

    private static final String CUST_NO = "1000000001"; // stand-in server: today's booking, sound key 5100417
    private StandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private WorknetActivity activity;
    private CordovaPlugin plugin;
    private ServiceController<SqrScanService> sqrScan;
    /**
     * Results from every call, in arrival order; tests clear it between phases.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        activity = WorknetActivityTest.start(new Intent());
        // Drops the activity and service starts made while the main screen came up, so later reads
        // see only what the test triggers.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        // Taking the instance from the activity's plugin manager means it already holds the
        // activity's Cordova context.
        plugin = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("WishCardPlugin");
        // Declaring the microphone feature lets the app's audio-hardware checks pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // SqrScanService keeps scanner and appContext in static fields, which would outlive an
        // earlier test. Nulling them makes each test begin with no scanner.
        ReflectionHelpers.setStaticField(SqrScanService.class, "scanner", null);
        ReflectionHelpers.setStaticField(SqrScanService.class, "appContext", null);
        // One created controller serves every SqrScanService start, so repeated starts reach the
        // same instance, as on a device.
        sqrScan = Robolectric.buildService(SqrScanService.class).create();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Calls a plugin action as the web page would; a permission request is answered with the app's grants. */
    private void call(String action, JSONArray args) throws Exception {
        // The earlier request is remembered, so only a request made by this action gets answered;
        // one left by a previous call is ignored.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        // The web view is null because sendPluginResult is overridden and never forwards. Each
        // result is kept only as its message.
        plugin.execute(action, args, new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result.getMessage());
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != before) {
            // Each grant mirrors checkSelfPermission, so what the test granted or denied on the
            // application decides the answer.
            int[] grants = new int[request.requestedPermissions.length];
            for (int i = 0; i < grants.length; i++) {
                grants[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        }
        // Services started by the action or by the permission answer run before call returns.
        runServices();
    }

    /** Runs, as the system would, each service start that the app has asked for. */
    private void runServices() {
        // Idling first lets main-thread work posted by the action queue its service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs until the queue is empty; a service that starts another has that start picked up on
        // a later pass. Starts of other services are consumed without running.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String service = next.getComponent().getClassName();
            if (service.equals(WishCardService.class.getName())) {
                // handleIntent runs onHandleIntent synchronously on the test thread rather than a
                // worker thread.
                Robolectric.buildIntentService(WishCardService.class, next).create().handleIntent();
            } else if (service.equals(SqrScanService.class.getName())) {
                sqrScan.withIntent(next).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The microphone hears the given sound code. */
    private static void hear(String code) {
        final byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // At most sizeInBytes are copied, yet the full size is reported as read, so every
                // read presents the code at the buffer's start.
                System.arraycopy(bytes, 0, audioData, offsetInBytes, Math.min(bytes.length, sizeInBytes));
                return sizeInBytes;
            }
        });
    }

    private SharedPreferences stored() {
        return app.getSharedPreferences("WishCardPreferences", Context.MODE_PRIVATE);
    }

    private static String today() {
        // Uses the default time zone. The booking fields are this prefix plus an HHmm time, as in
        // today() + "1030".
        return new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
    }

    /** Logon from the web page, then the reservation lookup it triggers. */
    private void logonAndReserve() throws Exception {
        // The logon and the reservation lookup it starts both run inside call, so the preferences
        // and PreferenceCache hold the booking on return.
        call("logon", new JSONArray().put(CUST_NO));
        // Discards the logon answer, so each test sees only results from its own calls.
        answers.clear();
    }

    @Test
    public void logonStoresBeaconsAndSoundKeysAndLooksUpTheReservation() throws Exception {
        // Executes directly and runs only the first service, so the second queued start can be
        // inspected rather than consumed by runServices.
        plugin.execute("logon", new JSONArray().put(CUST_NO), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
            }
        });
        Intent logon = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(WishCardService.class, logon).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences stored = stored();
        assertEquals(CUST_NO, stored.getString("custNo", null));
        // The expected values show one beacon, counted in number and held under the _0 keys, and
        // one sound key counted in soundNumber.
        assertEquals(1, stored.getInt("number", 0));
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", stored.getString("uuid_0", null));
        assertEquals(40, stored.getInt("major_0", 0));
        assertEquals(7, stored.getInt("minor_0", 0));
        assertEquals(1, stored.getInt("soundNumber", 0));
        assertEquals("5100417", stored.getString("soundKey_0", null));
        // The next queued start is the reservation lookup the logon triggered; reading it consumes
        // it without running it.
        assertEquals("kr.go.velrilin.worknet.wishcard.ACTION_USER_RESERVE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void reservationSetsTheBookingWindow() throws Exception {
        logonAndReserve();

        BookingParams booking = PreferenceCache.getSettings();
        assertEquals(today() + "1030", booking.bookingDate);
        assertEquals(today() + "0900", booking.bookingStartDate);
        assertEquals(today() + "1800", booking.bookingEndDate);
        // The start date is persisted to WishCardPreferences as well as held in the cache.
        assertEquals(today() + "0900", stored().getString("bookingStartDate", null));
    }

    @Test
    public void soundKeyHeardInsideTheWindowPostsAVisitAndAnotherTheSameDayIsRefused() throws Exception {
        logonAndReserve();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a booking window around now, whatever the hour the test runs
        BookingParams booking = PreferenceCache.getSettings();
        SimpleDateFormat minutes = new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA);
        // Replaces the window with now minus and plus one hour; at 14:20 it becomes 13:20 to
        // 15:20. This takes effect only because the object getSettings returned is the one the
        // scan reads.
        booking.bookingStartDate = minutes.format(new Date(System.currentTimeMillis() - 3600_000));
        booking.bookingEndDate = minutes.format(new Date(System.currentTimeMillis() + 3600_000));

        hear("5100417");
        // A plain start with ACTION_CHECK_SQR, which runServices hands to the shared
        // SqrScanService.
        app.startService(new Intent(app, SqrScanService.class).setAction("kr.go.velrilin.worknet.wishcard.ACTION_CHECK_SQR"));
        runServices();

        // Robolectric only records the dialog start, so the intent is launched by hand on the next
        // line.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(WishCardDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // setup runs create, start and resume, which is what shows the dialog.
        ActivityController<WishCardDialogActivity> dialogScreen = Robolectric.buildActivity(WishCardDialogActivity.class, dialog).setup();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("김하늘 님", ((TextView) shown.findViewById(R.id.popupName)).getText().toString());
        assertEquals("접수번호 R-0417", ((TextView) shown.findViewById(R.id.popupVisit)).getText().toString());
        assertEquals("대기인원 2명", ((TextView) shown.findViewById(R.id.popupWait)).getText().toString());
        assertEquals(CUST_NO, stored().getString("visitedCustNo", null));
        // a rotation: the old screen's close receiver goes with it
        dialogScreen.recreate();
        // Exactly one ACTION_CLOSE receiver must remain after recreate. Zero would mean the new
        // screen registered none; two, that the old one's was left behind.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("kr.go.velrilin.worknet.wishcard.ACTION_CLOSE")).count());

        // the page's own scan the same day: the code is heard, no second visit is posted
        call("sqrScan", new JSONArray().put(5000));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the alarm the scan scheduled; send fires its operation at once instead of waiting
        // for its time.
        ShadowAlarmManager.ScheduledAlarm timer = shadowOf(alarms).getNextScheduledAlarm();
        timer.operation.send();
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getMessage gives the JSON form of a string result, hence the quotes; exactly one answer
        // is expected.
        assertEquals(List.of("\"SCAN_FAIL\""), answers);
    }

    @Test
    public void deviceStatusAnswersLocationAndMicrophoneState() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);

        // checkUserSet answers once with a JSON object whose ON and OFF follow the granted and
        // denied permissions.
        call("checkUserSet", new JSONArray());

        JSONObject status = new JSONObject(answers.get(0));
        assertEquals("ON", status.getString("LOC_STATUS"));
        assertEquals("OFF", status.getString("REC_STATUS"));
    }

    @Test
    public void bluetoothCheckAsksToEnableBluetoothThenAnswers() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // With location granted, checkBle starts the enable request for a result and holds its
        // answer until that result arrives.
        call("checkBle", new JSONArray());

        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertTrue(answers.isEmpty());
        // RESULT_OK reaches the activity, which passes activity results on to the requesting
        // plugin, and the plugin then answers.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
    }

    @Test
    public void scanWithoutRecordAudioAnswersDeny() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);

        call("sqrScan", new JSONArray().put(5000));

        // The DENY answer follows from the permission request that call answered with the denial
        // set above.
        assertEquals(List.of("\"DENY\""), answers);
    }

    @Test
    public void decoderAnswersOkOnTheExpectedCodeAndScanFailOnTimeout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        hear("5100417");
        // The second argument is the time limit in ms: below, a 5000 request answers SCAN_FAIL
        // after 2500 plus 2500 ms of looper time.
        call("startDecoder", new JSONArray().put("5100417").put(5000));
        assertEquals(List.of("\"OK\""), answers);

        // a new request 3 s later: the first request's timeout does not end it
        answers.clear();
        // First request at t=0 has a timeout due at 5000; after this idle the second starts at
        // 3000, due at 8000. At 5500 there must be no answer; at 8000 SCAN_FAIL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Silencing the source keeps the second request from ever matching, so it can only time
        // out.
        ShadowAudioRecord.clearSource();
        call("startDecoder", new JSONArray().put("5100417").put(5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(List.of("\"SCAN_FAIL\""), answers);

        // a decoder error early in the scan is retried a second later; the scan fails at its timeout
        answers.clear();
        call("startDecoder", new JSONArray().put("5100417").put(5000));
        // The plugin's static decoder field holds the running decoder; its inner decoder's
        // messageHandler is reached by reflection to inject a message.
        Object running = ReflectionHelpers.getStaticField(WishCardPlugin.class, "decoder");
        Handler decoderMessages = ReflectionHelpers.getField(ReflectionHelpers.getField(running, "decoder"), "messageHandler");
        // Injects what -1 with arg1 3, as if the decoder itself had reported it.
        decoderMessages.obtainMessage(-1, 3, 0).sendToTarget();
        // After 1000 ms the retry has happened: no answer yet, and the plugin still holds a
        // decoder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(answers.isEmpty());
        assertNotNull(ReflectionHelpers.getStaticField(WishCardPlugin.class, "decoder"));
        // Another 4000 ms reaches 5000 ms after this request, where its timeout answers SCAN_FAIL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(List.of("\"SCAN_FAIL\""), answers);
    }
}
