/*
 * Bridges calls from a Cordova web layer to Android features through one shared instance: stored
 * preferences, intents, home-screen shortcuts, widget refresh, Kakao and Naver login, map
 * navigation, calendar events and location permission. Most methods call getContext() directly, so
 * setContext must run before them. Plain values live in the private "WorknetPreferences" file,
 * except the start-guide flag, which uses the default preferences. Login methods keep the caller's
 * CallbackContext in a field that loginHandler or KakaoSessionCallback answers later. Location
 * methods register a LocationCallback on WorknetActivity, and the activity triggers the reply when
 * the user returns.
 */
package kr.go.velrilin.worknet.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.kakaonavi.KakaoNaviParams;
import com.kakao.kakaonavi.KakaoNaviService;
import com.kakao.kakaonavi.Location;
import com.kakao.kakaonavi.NaviOptions;
import com.kakao.kakaonavi.options.CoordType;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.util.Logger;
import kr.go.velrilin.worknet.util.StringUtils;
import kr.go.velrilin.worknet.util.WorknetInitializer;
import kr.go.velrilin.worknet.util.manager.GoogleCalendarManager;
import kr.go.velrilin.worknet.http.HttpManager;
import kr.go.velrilin.worknet.location.GpsManager;
import kr.go.velrilin.worknet.location.LocationCallback;
import kr.go.velrilin.worknet.push.AddressInfo;
import kr.go.velrilin.worknet.push.PushConfig;
import kr.go.velrilin.worknet.widget.WorknetWidget;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the Context, the pending login callback and the Naver login object, so state set by one
 * plugin call is seen by later ones.
 */
public class WorknetPluginManager {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static WorknetPluginManager instance;

    /**
     * Stays null until setContext runs. Methods that wrap their work in try/catch swallow the
     * resulting failure, and the other methods let it propagate to the caller.
     */
    private Context context = null;

    private WebView webView = null;

    /**
     * Set by startKakaoLogin and startNaverLogin, and answered asynchronously by loginHandler or
     * KakaoSessionCallback. A second login start overwrites it, so only the latest caller gets a
     * reply.
     */
    CallbackContext callbackContext = null;

    /**
     * Assigned in setAutoLoginId and startNaverLogin. loginHandler and NaverHashIdTask read it, so
     * they depend on one of those having run first.
     */
    private OAuthLogin naverLogin;

    /**
     * Given to startOauthLoginActivity at the end of NaverHashIdTask. On success it returns the
     * Naver access token string to the web layer, and on failure the SDK's last error description.
     */
    @SuppressLint("HandlerLeak")
    private OAuthLoginHandler loginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if(success) {
                callbackContext.success(naverLogin.getAccessToken(context));
            } else {
                Logger.debug("WorknetPluginManager", "mOAuthLoginInstance.getLastErrorDesc : " + naverLogin.getLastErrorDesc(context));
                callbackContext.error(naverLogin.getLastErrorDesc(context));
            }
        }
    };

    private WorknetPluginManager() {
        Logger.debug("WorknetPluginManager", "WorknetPluginManager 생성");
    }

    /**
     * Synchronized, so two threads that call it first at the same moment still share a single
     * instance.
     */
    public static synchronized WorknetPluginManager getInstance() {
        if(instance == null) {
            instance = new WorknetPluginManager();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context c) {
        Logger.debug("WorknetPluginManager", "setContext");
        context = c;
    }

    /**
     * Returns "Y" only while the stored counter is 0, which happens on the first call after
     * install. The counter is then set to 1, so a fresh install gives "Y" on the first call and
     * "N" on every later call.
     */
    public String checkStartGuide() {
        // Both branches below overwrite this initial value.
        String ynFlag = "Y";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int count = mPrefs.getInt("startGuideYN", 0);

        if(count == 0){
            ynFlag = "Y";
        } else {
            ynFlag = "N";
        }
        // Written on every call, even when it is already 1, which is what makes the next call
        // return "N".
        mPrefs.edit().putInt("startGuideYN", 1).apply();
        return ynFlag;
    }

    /**
     * Stores the token under the key that getFirebasePushToken and registerDevice read. apply
     * writes to disk in the background.
     */
    public void saveFirebasePushToken(String token) {
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firebase.push.token", token);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no token has been saved or when reading fails.
     */
    public String getFirebasePushToken() {
        String pushToken = "";
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
            pushToken = prefs.getString("firebase.push.token", "");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return pushToken;
    }

    /**
     * Builds a new WorknetInitializer on each call and asks it for the id twice, once for the log
     * and once for the return value.
     */
    public String getDeviceId() {
        WorknetInitializer initializer = new WorknetInitializer(context);
        Logger.debug("WorknetPluginManager", "get device id : " + initializer.getDeviceId());
        return initializer.getDeviceId();
    }

    /**
     * Builds a feed message with the given title, a fixed image and two buttons: one opens linkUrl
     * on the web, and one passes "URL=" + linkUrl as app execution parameters. It sends
     * asynchronously, logs failures only and gives the caller no result.
     */
    public void sendKakaoLink(String linkUrl, String title) {

        FeedTemplate newFeedTemplate = FeedTemplate
                .newBuilder(ContentObject.newBuilder(title,
                        "http://m.work.go.kr/images/biglogo.png",
                        LinkObject.newBuilder().setWebUrl(linkUrl)
                                .setMobileWebUrl(linkUrl)
                                .setAndroidExecutionParams("URL=" + linkUrl)
                                .setIosExecutionParams("URL=" + linkUrl)
                                .build())
                        .build())
                .addButton(new ButtonObject("웹에서 보기", LinkObject.newBuilder()
                        .setWebUrl(linkUrl)
                        .setMobileWebUrl(linkUrl)
                        .build()))
                .addButton(new ButtonObject("앱에서 보기", LinkObject.newBuilder()
                        .setAndroidExecutionParams("URL=" + linkUrl)
                        .setIosExecutionParams("URL=" + linkUrl)
                        .build()))
                .build();

        // The SDK reports back through this callback; onSuccess deliberately does nothing.
        KakaoLinkService.getInstance().sendDefault(getContext(), newFeedTemplate, new ResponseCallback<KakaoLinkResponse>() {

            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.error("WorknetPluginManager", errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {

            }

        });
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW for it. If no app can handle it,
     * startActivity's ActivityNotFoundException reaches the caller.
     */
    public void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getContext().startActivity(i);
    }


    /**
     * Keeps the customer number in the same private preferences file as the push token and
     * auto-login id. A failure is printed and not reported.
     */
    public void saveWidgetCustNo(String custNo) {
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("widgetCustNo", custNo);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the ids of every placed WorknetWidget. When there are none, the array is empty and
     * nothing is sent.
     */
    public void updateWidgets() {
        int[] ids = AppWidgetManager.getInstance(getContext().getApplicationContext()).getAppWidgetIds(new ComponentName(getContext().getApplicationContext(), WorknetWidget.class));
        if(ids.length > 0) {
            // An explicit intent to the widget provider with ACTION_APPWIDGET_UPDATE and all ids
            // asks each placed widget to redraw.
            Intent intent = new Intent(getContext(), WorknetWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Opens a send chooser whose text body is txBody and whose recipient list is fixed. The
     * text/plain type limits the choice to apps that accept plain-text ACTION_SEND.
     */
    public void sendEmail(String txBody) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"me@abc.com"});
        email.putExtra(android.content.Intent.EXTRA_TEXT, txBody);
        email.setType("text/plain");
        getContext().startActivity(email);
    }

    /**
     * Works the same way as openUrl: the string is parsed as a Uri and viewed with ACTION_VIEW.
     */
    public void openUri(String url) {
        Uri uri = Uri.parse(url);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(mapIntent);
    }

    /**
     * Asks the launcher, through the legacy INSTALL_SHORTCUT broadcast, to add a shortcut that
     * starts WorknetActivity. "jobyoung" gives a shortcut with its own name and icon, an extra
     * page path and a download-count request. Any other value gives the plain app shortcut. A null
     * argument throws from equals.
     */
    public void createHomeShortcut(String shortcut) {

        if(shortcut.equals("jobyoung")) {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(getContext(), WorknetActivity.class.getName());
            // The extra carries a relative page path with a referer of "shortcut", so the activity
            // can tell a launch from this shortcut apart from other launches.
            shortcutIntent.putExtra("gcmPushUrl", "jobYoung/jobYoungMain.do?versionCode=30101&referer=shortcut");
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,"청년 워크넷");
            // 아래는 아이콘에 대한 부분이며 생략 가능함
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_jobyoung));

            // 아래는 중복 생성을 방지하기 위한 부분이며 중복 생성을 허용한다면 아래 부분을 생략 가능함
            intent.putExtra("duplicate",false);

            //바로가기 다운로드 이력 기록 요청
            URL request = null;
            // The count request runs on the calling thread and blocks it until the connection
            // finishes or fails.
            HttpURLConnection cnn = null;
            try {
                request = new URL("https://m.work.go.kr/jobYoung/jynEmpSpt/shortcutDownloadCount.do");
                cnn = (HttpURLConnection) request.openConnection();
                // Opening and then closing the input stream is enough to send the GET request; the
                // response body is not read.
                cnn.getInputStream().close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnecting in finally releases the connection whether the request succeeded
                // or threw.
                if(cnn != null) {
                    cnn.disconnect();
                }
            }

            // Sent even when the count request failed, because exceptions above are only printed.
            getContext().sendBroadcast(intent);
        }
        else {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(getContext(), WorknetActivity.class.getName());
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,"워크넷");
            // 아래는 아이콘에 대한 부분이며 생략 가능함

            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getContext(), R.mipmap.ic_launcher));

            // 아래는 중복 생성을 방지하기 위한 부분이며 중복 생성을 허용한다면 아래 부분을 생략 가능함
            intent.putExtra("duplicate",false);
            getContext().sendBroadcast(intent);
        }

    }

    /**
     * Stores the auto-login id, or removes it when the value is "" or the literal string "null",
     * which is how a missing JavaScript value can arrive. A null argument throws inside the try,
     * so nothing is saved. Each call then also logs out any current Naver session.
     */
    public void setAutoLoginId(String id) {

        try {
            SharedPreferences prefs = getContext().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if(id.equals("null") || id.equals("")) {
                editor.remove("autoLoginId");
            } else {
                editor.putString("autoLoginId", id);
            }

            // commit writes synchronously, so the new value is on disk before the Naver logout
            // below runs.
            editor.commit();

            // init must come before getAccessToken. Because this runs on every call, changing or
            // clearing the id always ends a Naver session that holds a token.
            naverLogin = OAuthLogin.getInstance();
            naverLogin.init(getContext(), getContext().getString(R.string.naver_app_id), getContext().getString(R.string.naver_app_secret), getContext().getString(R.string.app_name));

            if(naverLogin.getAccessToken(context) != null && naverLogin.getAccessToken(context).length() > 0) {
                naverLogin.logout(context);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no id is stored, including after setAutoLoginId received "" or "null".
     */
    public String getAutoLoginId() {

        String loginId = "";

        try {
            SharedPreferences prefs = getContext().getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
            loginId = prefs.getString("autoLoginId", "");
        } catch(Exception e) {
            e.printStackTrace();
        }

        return loginId;

    }


    /**
     * parameters[0] is the path that follows the host, and index 1 is never read. The
     * psychology-test form reads indices 2 to 15 (14 values), and the interest-test form reads
     * indices 2 to 7. A missing index throws JSONException, which is caught, and nothing is
     * opened.
     */
    public void openPdfDownload(JSONArray parameters) {
        //직업심리검사 결과 다운로드
        try {
            // Collects the query string. chk becomes true only when parameters[0] matches one of
            // the two known download paths.
            StringBuilder sb = new StringBuilder();
            boolean chk = false;
            // A substring match, so the path may carry a prefix and still match.
            if (parameters.getString(0).indexOf("jobPsyExamNewPdfDownload.do") != -1) {
                // Each value is URL-encoded as UTF-8. For example, "a b" becomes "a+b", and
                // non-ASCII text becomes %-escaped bytes.
                sb.append("intCd2").append("=").append(URLEncoder.encode(parameters.getString(2), "UTF-8")).append("&");
                sb.append("exaSource01").append("=").append(URLEncoder.encode(parameters.getString(3), "UTF-8")).append("&");
                sb.append("exaSource02").append("=").append(URLEncoder.encode(parameters.getString(4), "UTF-8")).append("&");
                sb.append("exaSource03").append("=").append(URLEncoder.encode(parameters.getString(5), "UTF-8")).append("&");
                sb.append("exaSource04").append("=").append(URLEncoder.encode(parameters.getString(6), "UTF-8")).append("&");
                sb.append("exaSource05").append("=").append(URLEncoder.encode(parameters.getString(7), "UTF-8")).append("&");
                sb.append("exaSource06").append("=").append(URLEncoder.encode(parameters.getString(8), "UTF-8")).append("&");
                sb.append("exaConvPnt01").append("=").append(URLEncoder.encode(parameters.getString(9), "UTF-8")).append("&");
                sb.append("exaConvPnt02").append("=").append(URLEncoder.encode(parameters.getString(10), "UTF-8")).append("&");
                sb.append("exaConvPnt03").append("=").append(URLEncoder.encode(parameters.getString(11), "UTF-8")).append("&");
                sb.append("exaConvPnt04").append("=").append(URLEncoder.encode(parameters.getString(12), "UTF-8")).append("&");
                sb.append("exaConvPnt05").append("=").append(URLEncoder.encode(parameters.getString(13), "UTF-8")).append("&");
                sb.append("exaConvPnt06").append("=").append(URLEncoder.encode(parameters.getString(14), "UTF-8")).append("&");
                sb.append("jobNm").append("=").append(URLEncoder.encode(parameters.getString(15), "UTF-8"));
                chk = true;
            } else if (parameters.getString(0).indexOf("intrstPdfDownload.do") != -1) {
                //흥미검사 결과 다운로드
                sb.append("sR").append("=").append(URLEncoder.encode(parameters.getString(2), "UTF-8")).append("&");
                // Unlike the psychology-test form, every field here ends with "&". Values 1 to 6
                // therefore give sR=1&sI=2&sA=3&sS=4&sE=5&sC=6& with a trailing separator.
                sb.append("sI").append("=").append(URLEncoder.encode(parameters.getString(3), "UTF-8")).append("&");
                sb.append("sA").append("=").append(URLEncoder.encode(parameters.getString(4), "UTF-8")).append("&");
                sb.append("sS").append("=").append(URLEncoder.encode(parameters.getString(5), "UTF-8")).append("&");
                sb.append("sE").append("=").append(URLEncoder.encode(parameters.getString(6), "UTF-8")).append("&");
                sb.append("sC").append("=").append(URLEncoder.encode(parameters.getString(7), "UTF-8")).append("&");
                chk = true;
            }

            // When neither path matched, nothing is opened and the caller is not told.
            if (chk) {
                String param = sb.toString();
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The final address is the fixed host, then parameters[0] as given, then "?" and
                // the encoded query. The download itself is handled by the browser or viewer that
                // takes ACTION_VIEW.
                i.setData(Uri.parse("https://m.work.go.kr" + parameters.getString(0) + "?" + param));
                context.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes any open session first, so the user is prompted again, then opens a new one. The
     * result comes back through KakaoSessionCallback. The stored Context must be an Activity, or
     * the cast throws ClassCastException.
     */
    public void startKakaoLogin(CallbackContext callback) {

        callbackContext = callback;

        Session.getCurrentSession().close();
        Session.getCurrentSession().addCallback(new KakaoSessionCallback());
        Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, (Activity) getContext());

    }

    /**
     * Initialises the Naver login, then checks any stored token in the background before the login
     * screen is shown. The outcome reaches the callback through loginHandler.
     */
    public void startNaverLogin(Activity activity, CallbackContext callback) {

        callbackContext = callback;

        naverLogin = OAuthLogin.getInstance();
        naverLogin.init(getContext(), getContext().getString(R.string.naver_app_id), getContext().getString(R.string.naver_app_secret), getContext().getString(R.string.app_name));

        // AsyncTask runs the API request off the UI thread and delivers the result on it.
        new NaverHashIdTask(activity).execute();
    }

    /**
     * Sends the device id, the saved push token and the login id in a PushConfig. A null login id
     * is sent as "". Success and failure are only logged, and the caller receives nothing.
     */
    public void registerDevice(String loginId) {

        Logger.debug("WorknetPluginManager", "deviceRegistration");

        WorknetInitializer initializer = new WorknetInitializer(context);
        // Reads the push token directly under the key saveFirebasePushToken writes. Before a token
        // is saved, "" is sent.
        SharedPreferences prefs = context.getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
        String strId;
        if(loginId == null) {
            strId = "";
        } else {
            strId = loginId;
        }
        HttpManager.getInstance().registerPush(new HttpManager.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                Logger.debug("WorknetPluginManager", "deviceRegistration - success");
                if(result != null) {
                    Logger.debug("WorknetPluginManager", "response data : " + result);
                }
            }

            @Override
            public void onError(String result) {
                Logger.debug("WorknetPluginManager", "deviceRegistration - fail : " + result);
            }
        }, new PushConfig(initializer.getDeviceId(), prefs.getString("firebase.push.token", ""), strId));
    }

    /**
     * Sends only the device id, wrapped in an AddressInfo. As in registerDevice, the outcome is
     * only logged.
     */
    public void initDeviceRegistration() {

        WorknetInitializer initializer = new WorknetInitializer(context);
        HttpManager.getInstance().sendDeviceInit(new HttpManager.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                Logger.debug("WorknetPluginManager", "initDeviceRegistration - success");
                if(result != null) {
                    Logger.debug("WorknetPluginManager", "response data : " + result);
                }
            }

            @Override
            public void onError(String result) {
                Logger.debug("WorknetPluginManager", "initDeviceRegistration - fail");
                Logger.debug("WorknetPluginManager", "msg : " + result);
            }
        }, new AddressInfo(initializer.getDeviceId()));
    }

    /**
     * Expects parameters[0] to be an array whose first object holds receiptCloseDt, title, comnm
     * and regionNm. A missing key or wrong shape gives JSONException, and the callback gets the
     * calendar error message. Otherwise GoogleCalendarManager receives the callback and replies
     * itself.
     */
    public void addCalendarEvent(CallbackContext callback, Activity activity, JSONArray parameters) {
        try {
            JSONObject p = parameters.getJSONArray(0).getJSONObject(0);

            // Start and end both come from receiptCloseDt, so the event falls on the closing date.
            String startDate = p.getString("receiptCloseDt");
            String endDate = p.getString("receiptCloseDt");
            String title = p.getString("title");
            String description = p.getString("comnm");
            String location = p.getString("regionNm");

            Logger.debug("WorknetPluginManager", "startDate : " + startDate);
            Logger.debug("WorknetPluginManager", "endDate : " + endDate);
            Logger.debug("WorknetPluginManager", "title : " + title);
            Logger.debug("WorknetPluginManager", "description : " + description);
            Logger.debug("WorknetPluginManager", "location : " + location);

            GoogleCalendarManager gcm = new GoogleCalendarManager(callback, startDate, endDate, title, description, location);
            gcm.start(activity ,false);
        } catch(JSONException e) {
            e.printStackTrace();
            callback.error(activity.getResources().getString(R.string.calendar_insert_error_msg));
        }
    }

    /**
     * Always replies with success, "Y" when GPS is on and "N" when it is off, and never with an
     * error.
     */
    public void checkGpsEnabled(Activity activity, CallbackContext callback) {
        GpsManager gpsManager = new GpsManager(activity);
        if(gpsManager.isGpsOn()) {
            callback.success("Y");
            Logger.debug("WorknetPluginManager", "checkGPSOnOff -- Y");
        } else {
            callback.success("N");
            Logger.debug("WorknetPluginManager", "checkGPSOnOff -- N");
        }
    }

    /**
     * Settings are opened before the listener is registered. The reply arrives only when
     * WorknetActivity calls onLocationSettingsClosed. For any other activity, or for the other two
     * events, the callback is never answered.
     */
    public void enableGpsSetting(Activity activity, CallbackContext callback) {
        // Final so the anonymous callback below can capture it and recheck GPS after the settings
        // screen closes.
        final GpsManager gpsManager = new GpsManager(activity);
        gpsManager.openLocationSettings();
        // Matches on the simple class name, so only an activity whose class is named exactly
        // WorknetActivity gets the listener.
        if(activity.getClass().getSimpleName().equals("WorknetActivity")) {
            ((WorknetActivity) activity).setLocationCallback(new LocationCallback() {
                @Override
                public void onLocationSettingsClosed() {
                    if (gpsManager.isGpsOn()) {
                        Logger.debug("WorknetPluginManager", "gpsSetting -- Y");
                        callback.success("Y");
                    } else {
                        Logger.debug("WorknetPluginManager", "gpsSetting -- N");
                        callback.success("N");
                    }
                }

                @Override
                public void onAppSettingsClosed() {

                }

                @Override
                public void onPermissionResult() {

                }
            });
        }
    }

    /**
     * After the settings screen, only onAppSettingsClosed replies, by rechecking the permission and
     * answering "Y" or "N". With a null activity nothing is registered and the callback gets an
     * error.
     */
    public void openAppSettings(final Activity activity, final CallbackContext callback) {
        // A null activity skips registration. The branch below then reports the error instead of
        // opening settings.
        if(activity != null && activity.getClass().getSimpleName().equals("WorknetActivity")) {
            ((WorknetActivity) activity).setLocationCallback(new LocationCallback() {
                @Override
                public void onLocationSettingsClosed() {

                }

                @Override
                public void onAppSettingsClosed() {
                    // Reuses checkGeolocationPermission, so the reply reflects the permission
                    // state after the user leaves settings.
                    checkGeolocationPermission(activity, callback);
                }

                @Override
                public void onPermissionResult() {

                }
            });
        } else {
            Logger.debug("WorknetPluginManager", "activity is empty");
        }

        // The details screen for this app's own package is built whether or not an activity
        // exists, but it is launched only when one does.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);

        if (activity != null) {
            // Started for a result with request code 9090, so the activity learns when the user
            // returns from settings.
            activity.startActivityForResult(intent, 9090);
        } else {
            callback.error("activity가 존재하지 않습니다.");
        }
    }

    /**
     * Reads parameters in the order startX, startY, endY, endX, option, but writes the end point
     * as endX,endY. For example, ["1","2","3","4","car"] gives sp=1,2&ep=4,3&by=car. When the map
     * app is missing, its store page opens instead.
     */
    public void navigateDaumMap(Activity activity, JSONArray parameters) {
        try {
            if(isPackageInstalled("net.daum.android.map")) {
                String startX = StringUtils.nullToEmpty(parameters.getString(0));
                String startY = StringUtils.nullToEmpty(parameters.getString(1));
                String endY = StringUtils.nullToEmpty(parameters.getString(2));
                String endX = StringUtils.nullToEmpty(parameters.getString(3));
                String option = StringUtils.nullToEmpty(parameters.getString(4));
                // Values go into the URL without encoding.
                String url = String.format("daummaps://route?sp=%s,%s&ep=%s,%s&by=%s", startX, startY, endX, endY, option);
                Logger.debug("WorknetPluginManager", url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } else {
                openMarket("net.daum.android.map");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an end name, then the values that fill elat and elng, and opens a walking-type route
     * request in the map app. When the app is absent, its store page opens. Any failure, including
     * a missing index, is printed only.
     */
    public void navigateNaverMap(Activity activity, JSONArray parameters) {
        try {
            if(isPackageInstalled("com.nhn.android.nmap")) {
                String endName = StringUtils.nullToEmpty(parameters.getString(0));
                String endX = StringUtils.nullToEmpty(parameters.getString(1));
                String endY = StringUtils.nullToEmpty(parameters.getString(2));

                String url = String.format("navermaps://?menu=route&routeType=4&etitle=%s&elat=%s&elng=%s", endName, endX, endY);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } else {
                openMarket("com.nhn.android.nmap");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 1 is latitude and index 2 is longitude. They are passed to Location as longitude
     * first, then latitude, in WGS84 coordinates. A non-numeric value makes Double.valueOf throw
     * NumberFormatException, which the last catch prints.
     */
    public void navigateKakaoNavi(Activity activity, JSONArray parameters) {
        try {
            if(isPackageInstalled("com.locnall.KimGiSa")) {
                String endName = StringUtils.nullToEmpty(parameters.getString(0));
                String epLat = StringUtils.nullToEmpty(parameters.getString(1));
                String epLong = StringUtils.nullToEmpty(parameters.getString(2));
                Logger.debug("WorknetPluginManager", "epLong = " + epLong);
                Logger.debug("WorknetPluginManager", "epLat = " + epLat);

                KakaoNaviParams.Builder builder = KakaoNaviParams.newBuilder(
                        Location.newBuilder(endName, Double.valueOf(epLong), Double.valueOf(epLat)).build()).setNaviOptions(NaviOptions.newBuilder().setCoordType(CoordType.WGS84).build());

                KakaoNaviService.getInstance().navigate(activity, builder.build());
            } else {
                openMarket("com.locnall.KimGiSa");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is used as a package name. The method returns false only when the package
     * manager reports NameNotFoundException, and true when the lookup succeeds.
     */
    private boolean isPackageInstalled(String uri) {
        try {
            context.getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens the store listing for the given package through the market: scheme.
     */
    private void openMarket(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + uri));
        context.startActivity(intent);
    }

    /**
     * Shows a chooser titled from share_dialog_title, with url as the shared text and subject as
     * the subject line.
     */
    public void shareText(Activity activity, String subject, String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_dialog_title)));
    }

    /**
     * Delegates to a new WorknetInitializer built from the stored context.
     */
    public String getVersionName(Activity activity) {
        WorknetInitializer initializer = new WorknetInitializer(context);
        return initializer.getVersionName(activity);
    }

    /**
     * Like checkGpsEnabled, this always replies with success "Y" or "N" and never with an error.
     */
    public void checkGeolocationPermission(Activity activity, CallbackContext callback) {
        GpsManager gpsManager = new GpsManager(activity);
        boolean hasPermission = gpsManager.hasLocationPermission();

        Logger.debug("WorknetPluginManager", "geolocationPermissionCheck");
        if(hasPermission) {
            callback.success("Y");
        } else {
            callback.success("N");
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so "Y" is returned at once. On newer
     * versions the reply comes through onPermissionResult, which rechecks the permission.
     */
    public void requestGeolocationPermission(Activity activity, final CallbackContext callback) {

        Logger.debug("WorknetPluginManager", "geolocationPermissionDialog");

        final GpsManager gpsManager = new GpsManager(activity);

        // API 23 is Build.VERSION_CODES.M, the first level with runtime permission prompts.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.success("Y");
        } else {

            // The listener is registered before the dialog is shown, so the result of the dialog
            // has a receiver waiting.
            if (activity.getClass().getSimpleName().equals("WorknetActivity")) {
                ((WorknetActivity) activity).setLocationCallback(new LocationCallback() {
                    @Override
                    public void onPermissionResult() {
                        if (gpsManager.hasLocationPermission()) {
                            callback.success("Y");
                            Logger.debug("WorknetPluginManager", "geolocationPermissionEnableCallback -- Y");
                        } else {
                            callback.success("N");
                            Logger.debug("WorknetPluginManager", "geolocationPermissionEnableCallback -- N");
                        }
                    }

                    @Override
                    public void onLocationSettingsClosed() {

                    }

                    @Override
                    public void onAppSettingsClosed() {

                    }
                });
            }

            // Shown even when the activity is not WorknetActivity. In that case no listener exists
            // and the callback is never answered.
            gpsManager.showPermissionDialog();
        }
    }

    /**
     * Only WorknetActivity can change its visibility. "gone" hides it, and any other value,
     * including an empty string, shows it. Another activity class, or a missing params[0], gets an
     * empty error.
     */
    public void setActivityVisibility(Activity activity, CallbackContext callback, JSONArray params) {
        if(activity.getClass().getSimpleName().equals("WorknetActivity")) {
            try {
                String visibility = params.getString(0);

                if(visibility != null && visibility.equals("gone")) {
                    ((WorknetActivity) activity).setActivityVisible(false);
                } else {
                    ((WorknetActivity) activity).setActivityVisible(true);
                }

                callback.success();

            } catch (JSONException e) {
                e.printStackTrace();
                callback.error("");
            }

        } else {
            callback.error("");
        }
    }

    /**
     * Checks a stored Naver token by calling the hash-id API, keeps the token only when the XML
     * answer's message text is "success", deletes it otherwise, and then always opens the OAuth
     * login screen.
     */
    private class NaverHashIdTask extends AsyncTask<Void, Void, String> {

        /**
         * Used only in onPostExecute as the parent of the login activity.
         */
        Activity activity;

        public NaverHashIdTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * With no stored token, the request is made with "" so the server reports failure and
         * onPostExecute clears the login state.
         */
        protected String doInBackground(Void... params) {
            Logger.debug("WorknetPluginManager", "requestApi doInBackground");
            String accessToken = naverLogin.getAccessToken(context);
            if(accessToken == null) {
                accessToken = "";
            }
            return naverLogin.requestApi(context, accessToken, "https://apis.naver.com/nidlogin/nid/getHashId_v2.xml");
        }

        protected void onPostExecute(String result) {
            Logger.debug("WorknetPluginManager", "requestApi onPostExecute : " + result);
            try {
                int event;
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                // A failed request gives null, read as an answer without a message.
                xpp.setInput(new StringReader(result == null ? "" : result));

                // isMessage marks that a <message> start tag was just seen. The next TEXT event is
                // captured and the flag cleared, so for
                // <result><message>success</message></result> messageResult becomes "success".
                // With several message tags, the last one wins.
                boolean isMessage = false;
                String messageResult = "";
                event = xpp.getEventType();
                while(event != XmlPullParser.END_DOCUMENT) {
                    switch(event) {
                        case XmlPullParser.START_TAG :
                            String startName = xpp.getName();
                            if(startName != null && startName.equals("message")) {
                                isMessage = true;
                            }
                            break;
                        case XmlPullParser.TEXT :
                            if(isMessage) {
                                messageResult = xpp.getText();
                                Logger.debug("WorknetPluginManager", "result : " + messageResult);
                                isMessage = false;
                            }
                            break;
                        default :
                            break;
                    }
                    event = xpp.next();
                }
                // The comparison ignores case, so "SUCCESS" also counts. A token is kept only when
                // the message succeeds and the token is non-empty.
                if(messageResult != null && messageResult.toLowerCase().equals("success")) {
                    if(naverLogin.getAccessToken(context) != null && naverLogin.getAccessToken(context).length() > 0) {
                        Logger.debug("WorknetPluginManager", "success token check");
                    } else {
                        naverLogin.logoutAndDeleteToken(context);
                    }
                } else {
                    naverLogin.logoutAndDeleteToken(context);
                }

                // Runs whatever the check found, so a valid token is reused and a cleared one
                // leads to a fresh login. An exception earlier skips it and leaves the callback
                // unanswered.
                naverLogin.startOauthLoginActivity(activity, loginHandler);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers the callbackContext stored by startKakaoLogin once the session opens or fails.
     */
    private class KakaoSessionCallback implements ISessionCallback {

        @Override
        public void onSessionOpened() {
            AccessToken token = Session.getCurrentSession().getTokenInfo();
            if(token == null) {
                Logger.debug("WorknetPluginManager", "access token is null");
            }
            Logger.debug("WorknetPluginManager", "onSessionOpened");

            // Returns the raw access token string from the current session's token info to the web
            // layer.
            callbackContext.success(token.getAccessToken());
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            Logger.debug("WorknetPluginManager", "onSessionOpenFailed : " + exception.getMessage());
            // A cancelled login replies with an empty error so the page can tell cancellation
            // apart from the failure message below.
            if(exception.isCancledOperation()) {
                callbackContext.error("");
            } else {
                callbackContext.error("카카오 로그인에 실패 하였습니다.");
            }
        }

    }

}
