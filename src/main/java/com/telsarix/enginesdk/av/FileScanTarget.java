package com.telsarix.enginesdk.av;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * 단일 스캔의 대상을 담습니다. 대상 타입이 URI 이면 targetPath 는 URI 문자열입니다.
 */
public class FileScanTarget extends ScanRequest {
    String targetPath;
    String pkgName;
    boolean installed;
    int fileDescriptor;

    FileScanTarget() {
    }

    public boolean isInstalledApp() {
        return installed;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public Uri getTargetUri() {
        return Uri.parse(targetPath);
    }

    /**
     * URI 대상을 열어 그 fd 를 엔진에 넘길 수 있도록 보관합니다.
     */
    public boolean canOpenFd() {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(getTargetUri(), "r");
            if (pfd == null) {
                return false;
            }
            fileDescriptor = pfd.detachFd();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "target: " + targetPath + ", package: " + pkgName + ", installed: " + installed + ", "
                + super.toString();
    }
}
