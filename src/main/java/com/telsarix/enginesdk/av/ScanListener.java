package com.telsarix.enginesdk.av;

/**
 * 단일 스캔 작업의 결과를 받을 클래스가 구현해야 하는 인터페이스입니다.
 */
public interface ScanListener {
    /**
     * 스캔이 실패했거나 중지되었을 때 전달됩니다.
     */
    void onScanDone(int result, FileScanTarget target);

    /**
     * 스캔이 끝났을 때 전달됩니다. 악성코드가 없으면 detail 은 null 입니다.
     */
    void onMalwareFound(int result, FileScanTarget target, MalwareDetail detail);
}
