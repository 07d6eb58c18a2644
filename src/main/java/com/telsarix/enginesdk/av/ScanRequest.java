package com.telsarix.enginesdk.av;

import android.content.Context;
import android.os.Handler;

/**
 * 스캔 요청의 공통 정보를 담습니다.
 * <p>필드 이름은 네이티브 엔진이 {@link SymbolRegistry} 로 찾으므로 필드 구성을 바꾸지 않습니다.</p>
 */
public class ScanRequest {
    Context context;
    /** 진단 범위 (AntiVirus.SCAN_SCOPE) */
    int scanScope;
    /** 하위 폴더 재귀 진단 여부 */
    boolean rScan;
    int cloudScanType;
    Handler handler;
    boolean cloudExtraOn;
    /** 진단 대상 타입 (AntiVirus.TARGET_TYPE) */
    int cloudLevel;

    ScanRequest() {
    }

    public Context getContext() {
        return context;
    }

    public int getScanLevel() {
        return scanScope;
    }

    public boolean isRScanEnabled() {
        return rScan;
    }

    public int getCloudScanType() {
        return cloudScanType;
    }

    public int getTargetType() {
        return cloudLevel;
    }

    @Override
    public String toString() {
        return "scan scope: " + scanScope + ", r-scan: " + rScan + ", cloud scan type: " + cloudScanType
                + ", target type: " + cloudLevel;
    }
}
