package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.security.MessageDigest;

/**
 * @brief 대상 패키지의 설치 여부, 서명 확인 및 스토어 실행
 */
public class PackageChecker {
	/**
	 * 대상 앱 서명 인증서의 SHA-256 값 목록. 이 소스에는 인증서 값이 없으므로 비어 있고,
	 * 확인할 수 없는 서명은 받아들이지 않는다.
	 */
	private static final String[] SIGNATURE_SHA256 = {};

	/**
	 * @brief 패키지 설치 여부 확인
	 */
	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @brief 대상 패키지의 서명 인증서가 등록된 값과 일치하는지 확인
	 * @return 서명 인증서가 하나이고 그 SHA-256 값이 목록에 있으면 true
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasValidSignature(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length != 1) return false;

			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
				hex.append(String.format("%02X", b));
			}
			for (String pinned : SIGNATURE_SHA256) {
				if (pinned.equalsIgnoreCase(hex.toString())) return true;
			}
		} catch (Exception e) { }
		return false;
	}

	/**
	 * @brief 스토어 url 실행
	 * @return 0 (실행할 앱이 없으면 ActivityNotFoundException을 던진다)
	 */
	public static int openMarket(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return 0;
	}
}
