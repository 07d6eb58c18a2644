package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * @brief 연계 사용 보고: 호출 앱의 패키지명을 대상 앱에 브로드캐스트로 알린다
 */
public class UsageReport {
	public void send(Context context, ArrayList<StatusListener> listeners) {
		Intent report = new Intent("com.telsarix.v3mobileplus.interfaces.USAGE_REPORT");
		report.setPackage("com.telsarix.v3mobileplus");
		report.putExtra("package", context.getPackageName());
		context.sendBroadcast(report);
	}
}
