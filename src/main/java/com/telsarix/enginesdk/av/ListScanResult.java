package com.telsarix.enginesdk.av;

import java.util.ArrayList;

/**
 * 스캔이 된 파일에 대한 악성코드 진단 정보를 담고 있습니다.
 */
public class ListScanResult {
    /** 리스트 스캔 총 스캔 대상 수 */
    int total;
    /** 리스트 스캔 총 완료 스캔 대상 수 */
    int completed;
    /** 리스트 스캔 총 실패 스캔 대상 수 */
    int failed;
    /** 스캔 작업 중 악성으로 판정된 결과 정보 */
    protected ArrayList<MalwareDetail> items;

    /**
     * Starts with an empty, non-null item list and zero counts. The fields are package-private, so
     * progress can be read through the getters while a scan is still filling them.
     */
    protected ListScanResult() {
        items = new ArrayList<>();
        total = 0;
        completed = 0;
        failed = 0;
    }

    /**
     * 리스트 스캔 작업 중 전체 스캔 대상 수를 반환합니다.
     * @return total 전체 스캔 대상 수
     */
    public int getTotal() {
        return total;
    }

    /**
     * 리스트 스캔 작업 중 완료된 스캔 대상 수를 반환합니다.
     * @return completed 스캔이 완료된 대상 수
     */
    public int getCompleted() {
        return completed;
    }

    /**
     * 실패로 결정된 대상 수를 반환합니다.
     * @return failed 스캔 수행 실패된 대상 수를 반환합니다.
     */
    public int getFailed() {
        return failed;
    }

    /**
     * 스캔 수행 후 악성으로 판정된 결과 정보를 반환합니다.
     * @return items 악성으로 판정된 결과 정보가 들어있는 리스트를 반환합니다.
     */
    public ArrayList<MalwareDetail> getItems() {
        // Returns the stored list itself, not a copy.
        return items;
    }

}
