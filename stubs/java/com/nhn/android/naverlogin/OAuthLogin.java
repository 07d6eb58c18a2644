// Stand-in for the Naver login SDK: no Naver account can sign in here, so no token is ever granted.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {

    private static final OAuthLogin instance = new OAuthLogin();

    private String clientName;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientName = clientName;
    }

    /** No token is ever granted. */
    public String getAccessToken(Context context) {
        return null;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void logout(Context context) {
    }

    public boolean logoutAndDeleteToken(Context context) {
        return true;
    }

    /** Naver's sign-in service cannot be reached here: the login is never granted. */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        lastErrorDesc = "Naver login is not available for " + clientName;
        handler.sendEmptyMessage(0);
    }

    /** Naver's API cannot be reached here and knows no token: it answers as to a request without a valid one. */
    public String requestApi(Context context, String accessToken, String url) {
        return "<result><message>invalid access token</message></result>";
    }
}
