/*
 * Calls WorknetPlugin's actions directly on a main screen built by WorknetActivityTest.start. exec
 * wraps the JSON argument string and collects every PluginResult the plugin sends. answer reduces
 * the latest result to its string message, prefixed with "error:" when the status is not OK.
 * Actions that leave the app are checked through the intents the activity starts. Actions that
 * wait on a permission or a settings screen are completed by feeding the result back to the
 * activity. The registration test polls a StandInServer that listens only while that test runs.
 */
package kr.go.velrilin.worknet.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.WorknetActivityTest;
import kr.go.velrilin.worknet.util.WorknetInitializer;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WorknetPluginTest {

    /**
     * Robolectric's application for the current test; preferences, packages, permissions and
     * accounts are set on it through shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every result the plugin sends, kept in order; answer reads only the last one, so a test must
     * check each answer right after its call.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private WorknetActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void startMainScreen() {
        activity = WorknetActivityTest.start(new Intent());
        // Drops intents started during setup, so nextStarted only returns those caused by the
        // action under test.
        shadowOf(activity).clearNextStartedActivities();
        // The Cordova WebView is found by view id 100, the id the activity gives it.
        plugin = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("WorknetPlugin");
    }

    private boolean exec(String action, String args) throws JSONException {
        // Returns execute's own result, which tells whether the action name was known; answers
        // arrive separately through sendPluginResult.
        return plugin.execute(action, new JSONArray(args), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /** The last answer to JS; errors are marked "error:". */
    private String answer() {
        PluginResult result = results.get(results.size() - 1);
        // A message that is not a string is read as "", so a bare error reads "error:".
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : "";
        return result.getStatus() == PluginResult.Status.OK.ordinal() ? message : "error:" + message;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A bare PackageInfo with only the name set is enough for lookups of that package to
        // succeed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void pushTokenIsSavedAndReadBack() throws Exception {
        // The two calls share storage, so the read returns the token stored by the write.
        exec("setDeviceToken", "[\"fcm-token-1\"]");
        exec("deviceToken", "[]");
        assertEquals("fcm-token-1", answer());
    }

    @Test
    public void deviceIdIsStableAndVersionNameIsTheAppsVersion() throws Exception {
        // deviceId is called twice to show that the id is kept rather than regenerated.
        exec("deviceId", "[]");
        String id = answer();
        exec("deviceId", "[]");
        assertEquals(id, answer());
        assertFalse(id.isEmpty());
        exec("versionName", "[]");
        // The reported version name is expected to match the app's, here "3.1.1".
        assertEquals("3.1.1", answer());
    }

    @Test
    public void startGuideIsShownOnlyOnce() throws Exception {
        // The first call answers "Y" and records that the guide was shown, so the next call
        // answers "N".
        exec("startGuideYN", "[]");
        assertEquals("Y", answer());
        exec("startGuideYN", "[]");
        assertEquals("N", answer());
    }

    @Test
    public void autoLoginIdIsSetReadAndRemoved() throws Exception {
        exec("setAutoLoginId", "[\"worker01\"]");
        exec("getAutoLoginId", "[]");
        assertEquals("worker01", answer());
        // The literal string "null" removes the stored id, so the next read returns an empty
        // string rather than "null".
        exec("setAutoLoginId", "[\"null\"]");
        exec("getAutoLoginId", "[]");
        assertEquals("", answer());
    }

    @Test
    public void widgetCustomerNumberIsStoredForTheWidget() throws Exception {
        exec("widgetCustNo", "[\"C-1234\"]");
        // Written straight into WorknetPreferences under widgetCustNo, the same file that holds
        // the first-run flag.
        assertEquals("C-1234", app.getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).getString("widgetCustNo", null));
    }

    @Test
    public void gpsAndLocationPermissionAnswersComeBackThroughTheActivity() throws Exception {
        // With the GPS provider off, checkGpsOnOff answers "N".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        exec("checkGpsOnOff", "[]");
        assertEquals("N", answer());

        // gpsSetting opens the location settings screen for a result, and the answer only comes
        // when that result returns. The answer follows the provider state at that moment, not the
        // result code, which is why RESULT_CANCELED still gives "Y".
        exec("gpsSetting", "[]");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Y", answer());

        exec("geolocationPermissionCheck", "[]");
        assertEquals("N", answer());
        // The dialog requests with code 3555; the answer after onRequestPermissionsResult comes
        // from the granted state, so empty arrays are enough.
        exec("showGeolocationPermissionDialog", "[]");
        assertEquals(3555, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(3555, new String[0], new int[0]);
        assertEquals("Y", answer());

        // appDetailSetting starts the app details screen with request code 9090; when it returns,
        // location is re-checked, so a denial made there yields "N".
        exec("appDetailSetting", "[]");
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9090, details.requestCode);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        assertEquals("N", answer());
    }

    @Test
    public void calendarSyncInsertsTheClosingDayWithAReminder() throws Exception {
        // Calendar sync is given the calendar app's package, the account and calendar permissions,
        // and an account of type com.google before it runs.
        install("com.google.android.calendar");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf(AccountManager.get(app)).addAccount(new Account("worker@example.com", "com.google"));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // A one-row cursor whose every long column is 7, so any calendar id the plugin reads from
        // it is 7.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            private boolean read;

            @Override
            public boolean moveToNext() {
                // Returns true only on the first call, because the assignment sets read and yields
                // true at the same time.
                return !read && (read = true);
            }

            @Override
            public long getLong(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });

        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to Asia/Seoul, nine hours ahead of UTC, so the check shows the
        // date still becomes UTC midnight; finally restores the old zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            // One record with receiptCloseDt as yyyyMMdd plus title, company and region; only the
            // date and the title are checked.
            exec("calendarSync", "[[{\"receiptCloseDt\":\"20250131\",\"title\":\"용접원 모집\",\"comnm\":\"한빛산업\",\"regionNm\":\"울산\"}]]");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(activity.getString(R.string.calendar_insert_success_msg), answer());
        ContentValues event = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        // an all-day event: midnight to midnight in UTC (2025-01-31T00:00Z)
        assertEquals("UTC", event.getAsString(CalendarContract.Events.EVENT_TIMEZONE));
        assertEquals(1738281600000L, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(TimeUnit.DAYS.toMillis(1), event.getAsLong(CalendarContract.Events.DTEND) - event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals("용접원 모집", event.getAsString(CalendarContract.Events.TITLE));
        // The second insert is the reminder: 2280 minutes, that is 38 hours, before the event.
        assertEquals(2280, (int) resolver.getInsertStatements().get(1).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));

        // A record without receiptCloseDt is not inserted, and the page gets an error carrying the
        // failure message.
        exec("calendarSync", "[[{\"title\":\"마감일 없음\"}]]");
        assertEquals("error:" + activity.getString(R.string.calendar_insert_error_msg), answer());
    }

    @Test
    public void mapAndNaviOpenTheRouteOrTheStorePage() throws Exception {
        // The fourth argument comes before the third in ep: "37.6","127.2" become ep=127.2,37.6,
        // while sp keeps the first two in order.
        exec("openKakaoMap", "[\"127.1\",\"37.5\",\"37.6\",\"127.2\",\"CAR\"]");
        // Without the map app installed, the store page for its package opens instead.
        assertEquals("market://details?id=net.daum.android.map", nextStarted().getDataString());

        install("net.daum.android.map");
        exec("openKakaoMap", "[\"127.1\",\"37.5\",\"37.6\",\"127.2\",\"CAR\"]");
        // Once the package exists, the route intent goes to the app itself.
        assertEquals("daummaps://route?sp=127.1,37.5&ep=127.2,37.6&by=CAR", nextStarted().getDataString());

        install("com.nhn.android.nmap");
        // This action takes a destination name and two coordinates, which go into the route URL in
        // the given order.
        exec("openNaverMap", "[\"고용센터\",\"37.6\",\"127.2\"]");
        assertEquals("navermaps://?menu=route&routeType=4&etitle=고용센터&elat=37.6&elng=127.2", nextStarted().getDataString());

        install("com.locnall.KimGiSa");
        // The navigation intent is pinned to that app's package, and the coordinates come back
        // swapped: the third argument as x and the second as y.
        exec("openKakaoNavi", "[\"고용센터\",\"37.6\",\"127.2\"]");
        Intent navi = nextStarted();
        assertEquals("com.locnall.KimGiSa", navi.getPackage());
        assertEquals("127.2", navi.getData().getQueryParameter("x"));
        assertEquals("37.6", navi.getData().getQueryParameter("y"));
    }

    @Test
    public void shareMailWebStoreAndPdfOpenTheirIntents() throws Exception {
        // goWeb and goStore each start an intent whose data is the given address, unchanged.
        exec("goWeb", "[\"https://www.example.org/\"]");
        assertEquals("https://www.example.org/", nextStarted().getDataString());
        exec("goStore", "[\"market://details?id=kr.go.velrilin.worknet\"]");
        assertEquals("market://details?id=kr.go.velrilin.worknet", nextStarted().getDataString());
        // sendMail puts the text in EXTRA_TEXT of an ACTION_SEND intent.
        exec("sendMail", "[\"채용정보 링크\"]");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("채용정보 링크", mail.getStringExtra(Intent.EXTRA_TEXT));
        exec("showShareDialog", "[\"워크넷 채용정보\",\"https://m.jobportal.example/a.do\"]");
        // The started intent wraps the share intent in EXTRA_INTENT; the first argument becomes
        // the subject and the second the text.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("워크넷 채용정보", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://m.jobportal.example/a.do", share.getStringExtra(Intent.EXTRA_TEXT));
        // The path is appended to a fixed portal host and the empty second argument does not
        // appear. The other six arguments become sR, sI, sA, sS, sE and sC in order, each followed
        // by "&", including the last.
        exec("savePDFFile", "[\"/intrstPdfDownload.do\",\"\",\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]");
        assertEquals("https://m.work.go.kr/intrstPdfDownload.do?sR=1&sI=2&sA=3&sS=4&sE=5&sC=6&", nextStarted().getDataString());
    }

    @Test
    public void homeShortcutIsRequestedFromTheLauncher() throws Exception {
        exec("worknetShortcut", "[\"worknet\"]");
        // Only the last broadcast is read, so any broadcasts sent during setup do not matter.
        Intent request = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
        assertEquals("워크넷", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(WorknetActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void loginsThatAreNeverGrantedAnswerAsFailed() throws Exception {
        // When sign-in is never granted, the first login answers at once with a fixed failure
        // message.
        exec("kakaoLogin", "[]");
        assertEquals("error:카카오 로그인에 실패 하였습니다.", answer());
        exec("naverLogin", "[]"); // the token check runs in the background, the answer comes on the main thread
        // Polls up to 200 times, 10 ms apart, idling the main looper each time until a second
        // result arrives, so the wait is about two seconds at most.
        for (int i = 0; i < 200 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(answer().startsWith("error:"));
    }

    @Test
    public void deviceRegistrationReachesThePortal() throws Exception {
        // The server runs for this test only and is stopped in finally, even if an assertion
        // fails.
        StandInServer server = new StandInServer().start();
        try {
            exec("setDeviceToken", "[\"fcm-token-3\"]");
            // Registration runs in the background, so the loop below polls until both the push
            // registration and the device record appear, trying up to 200 times 50 ms apart.
            exec("deviceRegistration", "[\"worker01\"]");
            exec("initDeviceRegistration", "[]");
            // The id is recomputed with WorknetInitializer, and it must match the one the plugin
            // sent for the server lookups to find the records.
            String deviceId = new WorknetInitializer(app).getDeviceId();
            for (int i = 0; i < 200 && (server.pushRegistration(deviceId) == null || server.device(deviceId) == null); i++) {
                Thread.sleep(50);
            }
            assertEquals("fcm-token-3", server.pushRegistration(deviceId).get("PUSH_TOKEN").getAsString());
            assertEquals("worker01", server.pushRegistration(deviceId).get("CP_USER_ID").getAsString());
            // The device record is sent with moblOsSecd "ADR" alongside the push token and the
            // user id.
            assertEquals("ADR", server.device(deviceId).get("moblOsSecd").getAsString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // execute returns false for an unknown action and sends no result, so the page gets no
        // callback.
        assertFalse(exec("noSuchAction", "[]"));
        assertTrue(results.isEmpty());
    }
}
