// Stand-in for the Kakao SDK's login types.
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
