// Stand-in for the Naver login SDK: no Naver account can sign in here, so no token is ever granted.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.http.HttpCharsetParser;
import com.nhn.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OAuthLogin {

    private static final OAuthLogin instance = new OAuthLogin();

    private String clientName;
    private String accessToken;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientName = clientName;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }

    /** Naver's sign-in service cannot be reached here: the login is never granted. */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        lastErrorDesc = "Naver login is not available for " + clientName;
        handler.sendEmptyMessage(0);
    }

    /** GETs the API url with the token as bearer; the answer's body, or null when there is none. */
    public String requestApi(Context context, String accessToken, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            String charset = HttpCharsetParser.parseCharset(connection.getHeaderFields());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            return body.toString(charset);
        } catch (IOException e) {
            Logger.logException(e);
            lastErrorDesc = e.toString();
            return null;
        }
    }
}
