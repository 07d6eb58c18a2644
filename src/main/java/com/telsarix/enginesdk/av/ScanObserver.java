package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.TaskObserver;

/**
 * 리스트 스캔 태스크의 시작과 종료를 전달받습니다.
 */
public interface ScanObserver extends TaskObserver {
    /**
     * 스캔 태스크가 백그라운드에서 시작될 때 호출됩니다.
     */
    void onComplete();
}
