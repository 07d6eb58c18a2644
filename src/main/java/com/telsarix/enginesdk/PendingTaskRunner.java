/*
 * Runs a task on a new thread and reports its result code to onComplete on the main thread.
 * Meanwhile it marks the SDKContext pending, so a second execute on the same context returns
 * RET_BUSY. execute itself returns RET_PENDING once the thread has started, and a null context
 * skips the busy check.
 */
package com.telsarix.enginesdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

class PendingTaskRunner {

    interface BackgroundTask {
        int runInBackground();

        void onComplete(int resultCode);
    }

    protected int execute(final SDKContext context, final BackgroundTask task,
                                 final PrePendingTask prePendingTask) {
        if (task == null) {
            throw new IllegalArgumentException("Input Parameter error.");
        }

        if (!tryAcquire(context)) {
            return SDKResultCode.RET_BUSY;
        }

        try {
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    task.onComplete(msg.what);
                }
            };

            new Thread() {
                @Override
                public void run() {
                    int resultCode = task.runInBackground();

                    // The context stays pending until the optional latch is released and is
                    // cleared before the result is posted, so onComplete may start a new execute.
                    awaitLock(prePendingTask);
                    releasePending(context);
                    handler.sendEmptyMessage(resultCode);
                }
            }.start();

            return SDKResultCode.RET_PENDING;
        } catch (Throwable e) {
            // If the handler or thread cannot be created, the pending mark is cleared and
            // RET_INTERNAL_ERROR is returned.
            e.printStackTrace();
            releasePending(context);
            return SDKResultCode.RET_INTERNAL_ERROR;
        }
    }

    private void awaitLock(PrePendingTask prePendingTask) {
        if (prePendingTask == null) {
            return;
        }

        CountDownLatch lock = prePendingTask.getLock();
        if (lock == null) {
            return;
        }

        // An interrupted wait is printed, and the worker then goes on to clear pending and post
        // the result.
        if (lock.getCount() != 0) {
            try {
                lock.await();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private boolean tryAcquire(SDKContext context) {
        if (context == null) {
            return true;
        }

        if (context.isPending()) {
            return false;
        }

        context.setStatePending(true);
        return true;
    }

    private void releasePending(SDKContext context) {
        if (context != null) {
            context.setStatePending(false);
        }
    }
}
