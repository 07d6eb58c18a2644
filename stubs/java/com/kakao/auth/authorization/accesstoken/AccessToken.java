// Stand-in for the Kakao SDK's access token.
package com.kakao.auth.authorization.accesstoken;

public interface AccessToken {

    String getAccessToken();
}
