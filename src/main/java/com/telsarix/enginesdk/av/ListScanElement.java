package com.telsarix.enginesdk.av;

import android.net.Uri;

import com.telsarix.enginesdk.b.StorageAccessManager;

import java.util.Arrays;

/**
 * 리스트 스캔의 대상 및 스캔 정보를 담습니다.
 * <p>경로 기반 스캔인 path, uri 기반 스캔인 uris 정보를 담습니다.</p>
 */
public class ListScanElement extends ScanRequest {

    /** path: 스캔할 폴더의 경로
     *
     */
    String path;

    /** uris: 스캔 대상 uri 목록
     * */
    Uri[] uris;

    /** 애플리케이션 범위를 나타내는 정수형 타입 */
    int scope;

    /** fd 를 회수할 핸들러 */
    DetachFdHandler fdHandler;

    // Scoped Storage 접근
    StorageAccessManager uriSource;

    /**
     * Package-private; the fields are filled in by code within this package.
     */
    ListScanElement() {

    }

    @Override
    public String toString() {
        // null uris print as "null", and an empty array prints as "[]".
        return "target uri: " + (uris != null ? Arrays.toString(getUriStrings()) : "null") + ", "
                + "target path: " + path + ", "
                + "application scope: " + scope + ", "
                + super.toString();
    }

    /**
     * 리스트 스캔 대상의 경로정보를 반환합니다.
     *
     * @return 리스트 스캔 대상을 가리키는 경로를 반환합니다.
     */
    public String getPath() {
        return path;
    }

    /**
     * 스캔 대상 uri 를 반환합니다.
     * @return 리스트 스캔 대상을 가리키는 uri를 각각 반환합니다.
     */
    public Uri[] getUris() {
        // Returns the stored array itself, so changes by the caller affect this element.
        return uris;
    }

    /**
     * getUris() 에서 반환하는 uri 를 문자열 형태로 반환합니다.
     * @return 스캔 대상을 가리키는 uri 를 각각 문자열 형태로 반환합니다.
     */
    public String[] getUriStrings() {
        // Never returns null: null uris give an empty array. Every element must be non-null, or
        // toString throws.
        if (uris == null) {
            return new String[0];
        }

        String[] ret = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            ret[i] = uris[i].toString();
        }
        return ret;
    }
}
