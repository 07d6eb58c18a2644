package kr.go.velrilin.worknet.wishcard.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 메인스레드에서 main Handler를 실행하는 클래스.
 */
public class MainHandler {
    // UIThread에서 실행할 Handler 작업의 타입 정의. 사용처에서 Handler를 만들 필요가 없다.
    public interface MainTask extends Runnable {}

    /**
     * Created once when the class loads and bound to the main looper, so tasks posted from any
     * thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(MainTask task) {
        mainHandler.post(task);
    }
    // UIThread에서 지정된 작업을 지연 시점(delayInMillis) 이후 실행한다.
    public static void postDelayed(MainTask task, int delayInMillis) {
        mainHandler.postDelayed(task, delayInMillis);
    }
}
