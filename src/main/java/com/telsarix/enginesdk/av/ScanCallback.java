package com.telsarix.enginesdk.av;

/**
 * 리스트 스캔 작업의 콜백을 받을 클래스가 구현해야 하는 인터페이스입니다.
 *
 */
public interface ScanCallback {
    /**
     * 리스트 스캔 작업의 진행 상태를 전달합니다.
     * <p>진행 상태와 전체 스캔 대상 개수, 그리고 완료된 스캔 대상 개수 값을
     * 전달합니다.</p>
     *
     * @param progress 현재 스캔 작업의 진행 상태를 의미합니다. <br/>
     *                 (끝났을 경우에는 100이 전달됩니다.)
     * @param total 스캔 대상 개수를 의미합니다.
     * @param completed 종료된 스캔 대상 개수를 의미합니다.
     */
    void onProgress(int progress, int total, int completed);

    /**
     * 리스트 스캔 작업의 에러를 전달합니다.
     *
     * @param result 작업이 수행된 결과를 받습니다.
     * @param element 에러가 발생한 태스크의 정보를 받습니다.
     */
    void onError(int result, ListScanElement element);

    /**
     * 리스트 스캔 결과를 콜백합니다.
     * @param result 해당 작업의 결과를 전달합니다.
     * @param element 리스트 스캔의 대상이 된 정보를 전달합니다.
     * @param listResult 리스트 스캔의 결과를 전달합니다.
     */
    void onResult(int result, ListScanElement element, final ListScanResult listResult);

    /**
     * 태스크가 중지되었을 때 전달됩니다.
     * @param result 작업이 수행된 결과를 받습니다.
     * @param element 스캔 태스크의 정보를 받습니다.
     * @param listResult 리스트 스캔의 결과를 받습니다.
     */
    void onAbort(int result, ListScanElement element, final ListScanResult listResult);
}
