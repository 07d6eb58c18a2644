// Stand-in for the Kakao SDK's share answer.
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
