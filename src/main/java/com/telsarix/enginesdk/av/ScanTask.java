package com.telsarix.enginesdk.av;

import android.os.AsyncTask;

import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKCommand;
import com.telsarix.enginesdk.SDKCommandLog;
import com.telsarix.enginesdk.SDKResultCode;

import java.util.concurrent.CountDownLatch;

/**
 * At most one list scan exists at a time. The static instance and latch are set in start and
 * cleared in onPostExecute.
 */
public final class ScanTask extends AsyncTask<Void, Integer, Void> implements PrePendingTask {

    //================================================================================
	// Properties
	//================================================================================

    private static volatile ScanTask instance;
    /**
     * Created with count 1 in start, then counted down and nulled when the task finishes. getLock
     * returns null when no scan is pending.
     */
    private static CountDownLatch doneLatch;

    private final ScanObserver observer;
    private final ListScanElement element;
    private final ScanCallback callback;

    private EngineManagerWrapper wrapper;

    private ProgressMonitor monitor;
    private ListScanResult scanResult;
    private volatile boolean running;
    private int result;

    private final int pollIntervalMs = 300;

    //================================================================================
	// Constructor
	//================================================================================

    private ScanTask(ListScanElement element, ScanCallback callback,
                     ScanObserver observer) {
        this.element = element;
        this.callback = callback;
        this.wrapper = new EngineManagerWrapper(this);

        this.monitor = new ProgressMonitor();
        this.observer = observer;
    }

    //================================================================================
	// Methods
	//================================================================================

    @Override
    public CountDownLatch getLock() {
        return doneLatch;
    }

    /**
     * 리스트 스캔 태스크를 생성합니다.
     * <p> 단일 인스턴스로 구성되기에 이미 리스트 스캔 작업이 진행 중일 때는
     * false 를 반환합니다. </p>
     *
     * @param element 리스트 스캔 작업의 대상
     * @param callback 리스트 스캔 작업의 진행 상황을 전달할 콜백
     * @param observer 리스트 스캔 작업의 성공적인 생성 및 종료를 전달할 객체
     *
     * @throws IllegalArgumentException <br/>
     * <p>{@link ListScanElement} 가 null 인 경우 </p>
     * <p>{@link ScanCallback} 가 null 인 경우 </p>
     * <p>{@link ScanObserver} 가 null 인 경우 </p>
     * @return 리스트 스캔 작업의 성공적인 생성 여부를 반환합니다
     */
    public static boolean start(ListScanElement element, ScanCallback callback,
                                ScanObserver observer) {
        // Arguments are checked only when no scan exists. While a scan is running, this returns
        // false even for null arguments.
        if (instance == null) {
            synchronized (ScanTask.class) {
                if (instance == null) {
                    if (element == null) {
                        throw new IllegalArgumentException("ListScanElement cannot be null.");
                    }

                    if (callback == null) {
                        throw new IllegalArgumentException("ListScanCallback cannot be null.");
                    }

                    if (observer == null) {
                        throw new IllegalArgumentException("TaskObserver cannot be null.");
                    }

                    instance = new ScanTask(element, callback, observer);
                    doneLatch = new CountDownLatch(1);
                    return true;
                }
            }
        }

        return false;
    }

    public static ScanTask getInstance() {
        return instance;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The observer is told of a successful start before scanning begins, and done(0) is sent
        // later from onPostExecute.
        observer.onComplete();

        scanResult = new ListScanResult();
        // running must be true before the monitor starts, or its loop would exit at once.
        running = true;
        monitor.start();
        // Initialize progress
        this.publishProgress(0, 0, 0);

        // fdHandler is optional. When present, it needs the wrapper before scanning starts,
        // because handleBatch throws without it.
        if (element.fdHandler != null) {
            element.fdHandler.setWrapper(wrapper);
        }

        result = wrapper.scanList(element, scanResult);

        // Logging
        ScanResultLogger.getInstance().logListScanResult(result, scanResult);

        // Clearing running ends the monitor loop. The join then waits until the monitor has
        // published its last progress.
        running = false;

        try {
            monitor.join();
        } catch (InterruptedException e) {
            // ignore
        }

        return null;
    }

    /**
     * 리스트 스캔 결과를 스캔 단위(파일) 수 별로 콜백합니다.
     * @param values 리스트 스캔의 진행 상태를 담은 배열 <br/>
     * <p>values[0] is progress percent from 0 to 100.</p>
     * <p>values[1] is a scan target size.</p>
     * <p>values[2] is completed scan size.</p>
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (callback == null) {
            return;
        }

        callback.onProgress(values[0], values[1], values[2]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Log
        SDKCommandLog commandLog = new SDKCommandLog(SDKCommandLog.MODULE_ID_AV, true, SDKCommand.ANTI_VIRUS.SCAN_LIST);
        commandLog.printStart();

        observer.done(0);

        if (callback == null) {
            commandLog.printDone(SDKResultCode.RET_INVALID_CALLBACK);
            return;
        }

        // -100 means aborted, and the partial results are kept. Any other negative is an error,
        // and the results are dropped. 0 or above is success.
        if (result == SDKResultCode.RET_CANCEL) {
            // Call onAbort with ListScanResult.
            callback.onAbort(result, element, scanResult);
        } else if (result < 0) {
            // Call onError without ListScanResult.
            callback.onError(result, element);
            scanResult = null;
        } else {
            callback.onResult(result, element, scanResult);
        }

        // Unlock
        doneLatch.countDown();
        // The latch is released and the singletons cleared only after the callback returns. Only
        // then can start create a new task.
        doneLatch = null;

        instance = null;

        commandLog.printDone(result);
    }

    private boolean isDone() {
        return !running;
    }

    //================================================================================
	// Inner Classes
	//================================================================================

    /**
     * 리스트 스캔의 진행 상태를 관찰합니다.
     */
    private class ProgressMonitor extends Thread {
        final int progressMax = 100; // Number of progress percentages.
        /**
         * The next percentage to publish. It only grows, so reported progress never goes
         * backwards.
         */
        int progress = 0;

        @Override
        public void run() {
            ListScanResult progressScanResult = new ListScanResult();

            while (!isDone()) {
                wrapper.updateProgress(progressScanResult);

                int completed = progressScanResult.getCompleted();
                if (completed == 0) {
                    sleepInterval();
                } else {
                    int total = progressScanResult.getTotal();
                    if (completed > total) {
                        sleepInterval();
                    } else {
                        int percentage = completed * progressMax / total;
                        publishRange(percentage, total, completed);
                        sleepInterval();
                    }
                }
            }

            // 100% is published only when the result is 0; an abort or an error leaves progress
            // where it stopped.
            if (result == 0) {
                publishRange(progressMax, scanResult.getTotal(), scanResult.getCompleted());
            }
        }

        private void publishRange(int percentage, int total, int completed) {
            // Publishes every step from progress up to percentage. Example: progress 3 and
            // percentage 6 publish 3, 4, 5 and 6 and leave progress at 7. A percentage below
            // progress publishes nothing.
            for (int i = progress; i <= percentage; i++) {
                ScanTask.this.publishProgress(progress++, total, completed);
            }
        }

        /**
         * Interruptions are ignored; the loop simply checks running again.
         */
        private void sleepInterval() {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
