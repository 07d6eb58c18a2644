// Stand-in for the Kakao SDK's entry point (no registry serves the SDK): keeps the app's settings and opens the login session.
package com.kakao.auth;

public final class KakaoSDK {

    private KakaoSDK() {
    }

    public static void init(KakaoAdapter adapter) {
        Session.initialize(adapter.getApplicationConfig().getApplicationContext(), adapter.getSessionConfig());
    }
}
