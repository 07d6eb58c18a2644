package com.telsarix.enginesdk.av;

/**
 * 전송할 파일의 정보를 담습니다: label 은 파일 경로, count 는 파일 타입입니다.
 */
public class ScanInfo {
    String label;
    int count;

    ScanInfo() {
    }
}
