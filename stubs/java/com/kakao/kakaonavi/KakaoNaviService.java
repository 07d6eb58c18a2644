// Stand-in for the Kakao navigation SDK: opens the route to the destination in the navigation app.
package com.kakao.kakaonavi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class KakaoNaviService {

    static final String NAVI_PACKAGE = "com.locnall.KimGiSa";

    private static final KakaoNaviService instance = new KakaoNaviService();

    public static KakaoNaviService getInstance() {
        return instance;
    }

    public void navigate(Activity activity, KakaoNaviParams params) {
        Uri route = new Uri.Builder().scheme("kakaonavi").authority("navigate")
                .appendQueryParameter("name", params.destination.name)
                .appendQueryParameter("x", String.valueOf(params.destination.x))
                .appendQueryParameter("y", String.valueOf(params.destination.y))
                .appendQueryParameter("coord_type", params.options.coordType.name().toLowerCase())
                .build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, route).setPackage(NAVI_PACKAGE));
    }
}
