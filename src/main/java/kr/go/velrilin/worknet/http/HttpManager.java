/*
 * Sends JSON requests to the job portal's push registration, device init and widget endpoints and
 * reports each outcome to a ResponseListener. getInstance lazily creates one shared instance under
 * the class lock. registerPush, sendDeviceInit and fetchWidgetData each build their URL and, for
 * POST, a JSON body, then hand off to sendRequest. sendRequest enqueues the call on OkHttp, so
 * every public method returns at once and the listener runs later on an OkHttp background thread,
 * not the caller's.
 */
package kr.go.velrilin.worknet.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kr.go.velrilin.worknet.push.AddressInfo;
import kr.go.velrilin.worknet.push.PushConfig;
import kr.go.velrilin.worknet.util.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {
    private static HttpManager instance;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf8");

    public static synchronized HttpManager getInstance() {
        if(instance == null) {
            instance = new HttpManager();
        }

        return instance;
    }

    /**
     * Only the exact string "POST" sends data as a JSON body; any other value, including "post",
     * sends a GET and ignores data.
     */
    private void sendRequest(String url, String data, String method, final ResponseListener listener) {
        // A fresh client is built for each request. Connect, write and read each time out after 15
        // seconds, and a timeout arrives through onFailure.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).build();

        Request request;

        if(method.equals("POST")) {
            request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, data))
                    .build();

            Logger.debug("HttpManager", "request data : "+data);
        } else {
            request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("content-type", "application/json")
                    .build();
        }

        Logger.debug("HttpManager", "request url : "+url);

        // The result comes back on a background thread, so listener code that touches views has to
        // switch to the main thread itself.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("HttpManager", "failure msg : " + e.getMessage());
                e.printStackTrace();

                if(listener != null) {
                    // The listener receives the exception's message as is, which can be null.
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 counts as success. Any other status calls onError with an empty
                // string. Without a listener the response is closed unread.
                if(response != null && listener != null) {
                    if(response.code() == 200) {
                        listener.onSuccess(response.body().string());
                    } else {
                        listener.onError("");
                    }
                }
                if(response != null) {
                    response.close();
                }
            }
        });
    }

    public void registerPush(final ResponseListener listener, PushConfig config) {
        String apiUrl = "https://mobile.jobportal.example:44392/pis/interface";
        JSONObject data = new JSONObject();

        try {
            data.put("SERVICE_ID", config.getLibrary());
            data.put("SERVICE_BEAN", config.getAppRegist());
            data.put("APP_ID", config.getGcmApp());
            data.put("DEVICE_ID", config.getDeviceId());
            data.put("PUSH_TYPE", config.getVersion());
            data.put("PUSH_TOKEN", config.getPushToken());
            data.put("CP_USER_ID", config.getUserId());
            data.put("PUSH_YN", config.getFlag());
        } catch (JSONException e) {
            // A JSON error is only printed; the request below is still sent with the keys written
            // before the error.
            e.printStackTrace();
        }

        sendRequest(apiUrl, data.toString(), "POST", listener);
    }


    public void sendDeviceInit(final ResponseListener listener, AddressInfo info) {
        String serverUrl = "https://mobile.jobportal.example:443/common/push/devicePushInit.do";
        JSONObject data = new JSONObject();

        try {
            data.put("moblDvceId", info.getAddress());
            data.put("moblOsSecd", info.getAddressType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(serverUrl, data.toString(), "POST", listener);
    }

    public void fetchWidgetData(final ResponseListener listener, String custNo) {
        String serverUrl = "https://mobile.jobportal.example:443/common/todayExtension/retrieveWidgetData.do";

        // custNo is appended without URL encoding, and a null custNo becomes the text "null". For
        // "123" the query ends in "&custNo=123".
        serverUrl += "?requestData=custmadeEmpInfoList&custNo="+custNo;

        // The empty data is ignored because GET requests carry no body.
        sendRequest(serverUrl, "", "GET", listener);
    }

    /**
     * onSuccess gets the full body of a 200 response. onError gets the failure message on a
     * network error, or an empty string on any other status.
     */
    public interface ResponseListener {
        void onSuccess(String response);
        void onError(String response);
    }
}
