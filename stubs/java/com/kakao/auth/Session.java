// Stand-in for the Kakao login session: no Kakao account can sign in here, so every login ends as a failed one.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session currentSession;

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private final Context context;
    private final ISessionConfig config;

    private Session(Context context, ISessionConfig config) {
        this.context = context;
        this.config = config;
    }

    static void initialize(Context context, ISessionConfig config) {
        currentSession = new Session(context, config);
    }

    public static Session getCurrentSession() {
        if (currentSession == null) {
            throw new IllegalStateException("Session is not initialized. Call KakaoSDK.init first.");
        }
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        callbacks.add(callback);
    }

    /** Kakao's sign-in service cannot be reached here: the login is never granted. */
    public void open(AuthType authType, Activity activity) {
        KakaoException failure = new KakaoException("Kakao login (" + authType + ", " + config.getApprovalType() + ") is not available for " + context.getPackageName());
        for (ISessionCallback callback : new ArrayList<>(callbacks)) {
            callback.onSessionOpenFailed(failure);
        }
    }

    public void close() {
    }

    /** No Kakao login screen is ever started, so no result belongs to the session. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public AccessToken getTokenInfo() {
        return null;
    }
}
