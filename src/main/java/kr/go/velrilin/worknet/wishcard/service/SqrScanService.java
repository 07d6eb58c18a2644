/*
 * Listens through the microphone for sound codes and, when a decoded code equals a cached sound
 * key while a visit is still pending, asks WishCardService to record the visit. onStartCommand
 * turns each intent action into a job posted to the main handler. The jobs start a timed scan,
 * start a background scan, run a periodic check, or stop the decoder. Three alarm PendingIntents
 * with fixed request codes deliver actions back to this service, so each step cancels the alarms
 * it replaces before arming the next one. The decoder wrapper and the application context are
 * static and shared by every service instance, and no scanner can exist until onStartCommand has
 * stored appContext.
 */
package kr.go.velrilin.worknet.wishcard.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.soldatra.soundqr.dec.sdk.DecodeListener;
import com.soldatra.soundqr.dec.sdk.SoundQrDecoderWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kr.go.velrilin.worknet.wishcard.model.ApiCacheState;
import kr.go.velrilin.worknet.wishcard.model.BookingParams;
import kr.go.velrilin.worknet.wishcard.model.SoundParams;
import kr.go.velrilin.worknet.wishcard.util.MainHandler;
import kr.go.velrilin.worknet.wishcard.util.MicrophoneStatus;
import kr.go.velrilin.worknet.wishcard.util.OptionalValue;
import kr.go.velrilin.worknet.wishcard.util.PreferenceCache;

public class SqrScanService extends Service {

    /**
     * Application context stored by the first onStartCommand that passes the isKnownApp check;
     * getScanner needs it before it can build the decoder.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static final Random random;
    /**
     * Built lazily by getScanner and never set back to null, so the same wrapper is reused after
     * stop and release.
     */
    private static SoundQrDecoderWrapper scanner;
    /**
     * Remaining scan time in milliseconds for a timed scan; startScan sets it and
     * scanListener.onError takes 1000 from it on each retry.
     */
    private int countdownMillis;

    /**
     * Returns null until onStartCommand has set appContext. In that case runTask does nothing and
     * runTaskOrElse runs its onNoScanner handler instead.
     */
    private static SoundQrDecoderWrapper getScanner() {
        // The wrapper is created once only; every later call returns that same instance.
        if (scanner == null && appContext != null) {
            scanner = new SoundQrDecoderWrapper(appContext);
        }
        return scanner;
    }

    /**
     * Does nothing when no scanner can be built yet.
     */
    private static void runTask(OptionalValue.ValueConsumer<SoundQrDecoderWrapper> task) {
        OptionalValue.ifPresent(getScanner(), task);
    }

    /**
     * Hands the null-scanner case to onNoScanner, which callers here use to arm a retry alarm.
     */
    private static void runTaskOrElse(OptionalValue.ValueConsumer<SoundQrDecoderWrapper> task, OptionalValue.EmptyHandler onNoScanner) {
        OptionalValue.ifPresentOrElse(getScanner(), task, onNoScanner);
    }

    /**
     * Only delays strictly between 1000 and 1000000 get a job bound to that delay; any other value
     * falls back to scanJob, which always scans for 10000 ms. For example, 500 gives the 10 s
     * scan.
     */
    private MainHandler.MainTask makeScanJob(final int delayMillis) {
        if (1000 < delayMillis && delayMillis < 1000000) {
            return new MainHandler.MainTask() {
                public void run() {
                    SqrScanService.this.startScan(delayMillis);
                }
            };
        }
        return scanJob;
    }

    /**
     * Every path returns the superclass result. An app that fails isKnownApp returns before
     * appContext is set, so no scanner or alarm work happens for it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!MicrophoneStatus.isKnownApp(this)) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (appContext == null) {
            appContext = getApplicationContext();
        }
        // Without microphone support the service stops itself and ignores the action.
        if (!MicrophoneStatus.supportsMicrophone(this)) {
            stopSelf();
        } else if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_CHECK_SQR")) {
                MainHandler.post(this.checkJob);
            } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_START_SCAN_SQR")) {
                int timer = intent.getIntExtra("kr.go.velrilin.worknet.wishcard.EXTRA_SCAN_SQR_TIMER", -1);
                // Here the timer must lie strictly between 1000 and 100000. A missing extra reads
                // as -1, so it falls to scanJob's 10 s, and 30000 gives a 30 s scan.
                MainHandler.post(1000 < timer && timer < 100000
                        ? makeScanJob(timer) : this.scanJob);
            } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_START_TIMER_SCAN_SQR")) {
                MainHandler.post(timerJob);
            } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_BACKGROUND_START_SCAN_SQR")) {
                MainHandler.post(this.backgroundScanJob);
            } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_BACKGROUND_CHECK_SCAN_SQR")) {
                MainHandler.post(backgroundCheckJob);
            } else if (TextUtils.equals(action, "kr.go.velrilin.worknet.wishcard.ACTION_STOP_SCAN_SQR")) {
                MainHandler.post(this.stopJob);
            }
        } else {
            // A null intent is handled like ACTION_CHECK_SQR.
            MainHandler.post(this.checkJob);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    /**
     * Uses wall-clock RTC_WAKEUP time and AlarmManager.set. The trigger is delayMillis after the
     * current time, and the system may deliver it late.
     */
    private void scheduleAlarm(PendingIntent intent, int delayMillis, boolean useIdentityDelay) {
        int millis = useIdentityDelay ? identityDelay(delayMillis) : delayMillis;
        long triggerAt = System.currentTimeMillis() + millis;
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, triggerAt, intent);
    }

    /**
     * Without RECORD_AUDIO permission nothing happens and no alarm is armed. Otherwise it records
     * the countdown and cache timing, and cancels the timer, check and background-check alarms so
     * that no earlier cycle fires during the scan. It then restarts the decoder with scanListener
     * and arms the timer alarm. If that alarm fires, timerJob runs reportScanFailure.
     */
    private void startScan(final int delayMillis) {
        if (MicrophoneStatus.hasRecordAudioPermission(this)) {
            runTaskOrElse(new OptionalValue.ValueConsumer<SoundQrDecoderWrapper>() {
                public void accept(SoundQrDecoderWrapper scanner) {
                    SqrScanService.this.countdownMillis = delayMillis;
                    ApiCacheState state = PreferenceCache.getCacheState();
                    if (state != null) {
                        state.cachedAt = System.currentTimeMillis();
                        state.cacheTtl = delayMillis;
                    }
                    Context context = SqrScanService.this.getApplicationContext();
                    AlarmManager alarmManager = SqrScanService.this.getAlarmManager();
                    PendingIntent timerAlarm = SqrScanService.buildTimerAlarm(context);
                    alarmManager.cancel(timerAlarm);
                    alarmManager.cancel(SqrScanService.buildCheckAlarm(context));
                    alarmManager.cancel(SqrScanService.buildBackgroundCheckAlarm(context));
                    // The listener moves to idleListener before stop and release, so callbacks
                    // from the old session during shutdown reach no handler.
                    if (scanner.isRunning()) {
                        scanner.setListener(SqrScanService.this.idleListener);
                        scanner.stop();
                        scanner.release();
                    }
                    scanner.setListener(SqrScanService.this.scanListener);
                    scanner.start(false, 0);
                    // useIdentityDelay is false, so the timer fires after exactly delayMillis.
                    SqrScanService.this.scheduleAlarm(timerAlarm, delayMillis, false);
                }
            }, this.noScannerHandler);
        }
    }

    /**
     * Runs when getScanner returns null because appContext is not set yet. It clears both check
     * alarms and arms the check alarm for 3 s, which leads back to checkJob.
     */
    private final OptionalValue.EmptyHandler noScannerHandler = new OptionalValue.EmptyHandler() {
        @Override
        public void onEmpty() {
            Context context = SqrScanService.this.getApplicationContext();
            AlarmManager alarmManager = SqrScanService.this.getAlarmManager();
            PendingIntent checkAlarm = buildCheckAlarm(context);
            PendingIntent bgCheckAlarm = buildBackgroundCheckAlarm(context);
            alarmManager.cancel(bgCheckAlarm);
            alarmManager.cancel(checkAlarm);
            SqrScanService.this.scheduleAlarm(checkAlarm, 3000, true);
        }
    };

    /**
     * Ends a timed scan: it cancels all three alarms and stops the decoder. It re-arms the check
     * alarm at 2 s so periodic checking resumes, and broadcasts SCAN_FAIL 1 s later on the main
     * handler.
     */
    private void reportScanFailure() {
        Context context = getApplicationContext();
        AlarmManager alarmManager = getAlarmManager();
        PendingIntent checkAlarm = buildCheckAlarm(context);
        alarmManager.cancel(checkAlarm);
        alarmManager.cancel(SqrScanService.buildBackgroundCheckAlarm(context));
        alarmManager.cancel(SqrScanService.buildTimerAlarm(context));
        runTask(new OptionalValue.ValueConsumer<SoundQrDecoderWrapper>() {
            public void accept(SoundQrDecoderWrapper scanner) {
                if (scanner.isRunning()) {
                    scanner.setListener(SqrScanService.this.idleListener);
                    scanner.stop();
                    scanner.release();
                }
            }
        });
        scheduleAlarm(checkAlarm, 2000, true);
        MainHandler.postDelayed(new MainHandler.MainTask() {
            public void run() {
                Intent fail = new Intent("kr.go.velrilin.worknet.ACTION_SQR_RESULT");
                fail.putExtra("kr.go.velrilin.worknet.EXTRA_SQR_RESULT", "SCAN_FAIL");
                SqrScanService.this.getApplicationContext().sendBroadcast(fail);
            }
        }, 1000);
    }

    /**
     * Scanning starts only when permission is held and isRunning() is false. The background-check alarm is
     * re-armed for 3 s either way, and it leads to checkBackground.
     */
    private void startBackgroundScan() {
        final Context context = getApplicationContext();
        final AlarmManager alarmManager = getAlarmManager();
        runTaskOrElse(new OptionalValue.ValueConsumer<SoundQrDecoderWrapper>() {
            public void accept(SoundQrDecoderWrapper scanner) {
                PendingIntent bgCheckAlarm = buildBackgroundCheckAlarm(context);
                alarmManager.cancel(bgCheckAlarm);
                alarmManager.cancel(buildCheckAlarm(context));
                if (MicrophoneStatus.hasRecordAudioPermission(SqrScanService.this.getApplicationContext()) && !scanner.isRunning()) {
                    scanner.setListener(SqrScanService.this.soundListener);
                    scanner.start(false, 0);
                }

                // This is armed whether or not the decoder started. It fires
                // ACTION_BACKGROUND_CHECK_SCAN_SQR, which runs checkBackground.
                SqrScanService.this.scheduleAlarm(bgCheckAlarm, 3000, true);
            }
        }, noScannerHandler);
    }

    /**
     * Stops the decoder and arms the check alarm for 3 s. Together with startBackgroundScan this
     * forms a cycle: listen about 3 s, stop, wait about 3 s, then checkJob decides whether to
     * listen again, so the microphone runs roughly half of each 6 s round.
     */
    private void checkBackground() {
        Context context = getApplicationContext();
        AlarmManager alarmManager = getAlarmManager();
        PendingIntent checkAlarm = buildCheckAlarm(context);
        alarmManager.cancel(checkAlarm);
        alarmManager.cancel(buildBackgroundCheckAlarm(context));
        runTask(new OptionalValue.ValueConsumer<SoundQrDecoderWrapper>() {
            public void accept(SoundQrDecoderWrapper scanner) {
                if (scanner.isRunning()) {
                    scanner.setListener(SqrScanService.this.idleListener);
                    scanner.stop();
                    scanner.release();
                }
            }
        });
        scheduleAlarm(checkAlarm, 3000, true);
    }

    /**
     * Arms no alarm, so the background cycle ends here until another intent arrives.
     */
    private void stopScanning() {
        runTask(new OptionalValue.ValueConsumer<SoundQrDecoderWrapper>() {
            public void accept(SoundQrDecoderWrapper scanner) {
                if (scanner.isRunning()) {
                    scanner.setListener(SqrScanService.this.idleListener);
                    scanner.stop();
                    scanner.release();
                }
            }
        });
    }

    /**
     * The pending-visit condition is checked again when a code is decoded, because a visit may
     * have been recorded since the scan began. The first cached item whose soundKey equals the
     * decoded text wins, and a code with no match is ignored.
     */
    private void notifyBeaconMatch(String scannedCode, String beaconType) {
        List<SoundParams> cached = PreferenceCache.getSoundItems();
        if (!isVisitPending(PreferenceCache.getSettings(), cached, PreferenceCache.getCacheState())) {
            return;
        }
        SoundParams match = null;
        for (SoundParams item : cached) {
            if (item != null && TextUtils.equals(item.soundKey, scannedCode)) {
                match = item;
                break;
            }
        }
        if (match == null) {
            return;
        }
        onBeaconFound(match, beaconType);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void warmUp(Context context) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The delay goes into the timer extra. onStartCommand replaces any value outside (1000,
     * 100000) with the 10 s default.
     */
    public static void requestScan(final Context context, final int delayMillis) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
                Intent intent = new Intent(context, SqrScanService.class);
                intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_START_SCAN_SQR");
                intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_SCAN_SQR_TIMER", delayMillis);
                context.startService(intent);
            }
        });
    }

    /**
     * Each of the three alarms uses its own request code, 14894, 14895 or 14896, so they are
     * separate PendingIntents. Rebuilding one with the same code and action gives a matching
     * PendingIntent that AlarmManager.cancel removes.
     */
    private static PendingIntent buildTimerAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        final int REQ_CODE = 14894;
        return PendingIntent.getService(appContext, REQ_CODE, buildTimerIntent(appContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent buildTimerIntent(Context context) {
        Intent intent = new Intent(context, SqrScanService.class);
        intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_START_TIMER_SCAN_SQR");
        return intent;
    }

    private static Intent buildCheckIntent(Context context) {
        Intent intent = new Intent(context, SqrScanService.class);
        intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_CHECK_SQR");
        return intent;
    }

    private static PendingIntent buildCheckAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        final int REQ_CODE = 14895;
        return PendingIntent.getService(appContext, REQ_CODE, buildCheckIntent(appContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent buildBackgroundCheckIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, SqrScanService.class);
        intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_BACKGROUND_CHECK_SCAN_SQR");
        return intent;
    }

    private static PendingIntent buildBackgroundCheckAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        final int REQ_CODE = 14896;
        return PendingIntent.getService(appContext, REQ_CODE, buildBackgroundCheckIntent(appContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void requestStop(final Context context) {
        MainHandler.post(new MainHandler.MainTask() {
            @Override
            public void run() {
                Intent intent = new Intent(context, SqrScanService.class);
                intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_STOP_SCAN_SQR");
                context.startService(intent);
            }
        });
    }

    /**
     * A valid booking, a non-empty sound list, and a valid location state that is not visited,
     * nor recorded as visited with the same customer number and booking date.
     */
    private static boolean isVisitPending(BookingParams settings, List<SoundParams> sounds, ApiCacheState state) {
        return BookingParams.isValid(settings) && sounds != null && sounds.size() > 0
                && ApiCacheState.isValid(state) && !state.isVisited()
                && !(TextUtils.equals(state.visitedCustNo, settings.custNo) && TextUtils.equals(state.visitedDate, settings.bookingDate));
    }

    // 일치한 사운드 키로 방문 처리를 요청한다.
    private void onBeaconFound(SoundParams item, String type) {
        // type is "S" from the background listener or "M" from the timed scan.
        // WishCardService.visit sends it as the call type of the visit request.
        Intent intent = new Intent(getApplicationContext(), WishCardService.class);
        intent.setAction("kr.go.velrilin.worknet.wishcard.ACTION_VISIT");
        intent.putExtra("kr.go.velrilin.worknet.wishcard.EXTRA_CALL_TYPE", type);
        startService(intent);
    }

    /**
     * 예약 시간대 안이고, 사운드 키가 있고, 방문 전이며, 녹음 권한이 있으면 백그라운드 스캔을
     * 시작하고, 아니면 스캔을 중지한다.
     */
    private final MainHandler.MainTask checkJob = new MainHandler.MainTask() {
        @Override
        public void run() {
            BookingParams settings = PreferenceCache.getSettings();
            // The 12-digit yyyyMMddHHmm text is compared as a string, which orders the same as
            // time because the width is fixed. reserveUser stores the window as day+"0900" to
            // day+"1800", so 1200 on that day passes, and 1801 fails because the end is inclusive
            // only up to minute 1800.
            String now = new SimpleDateFormat("yyyyMMddHHmm", Locale.KOREA).format(new Date());
            if (isVisitPending(settings, PreferenceCache.getSoundItems(), PreferenceCache.getCacheState())
                    && !TextUtils.isEmpty(settings.bookingStartDate) && !TextUtils.isEmpty(settings.bookingEndDate)
                    && now.compareTo(settings.bookingStartDate) >= 0 && now.compareTo(settings.bookingEndDate) <= 0
                    && MicrophoneStatus.hasRecordAudioPermission(SqrScanService.this)) {
                SqrScanService.this.startBackgroundScan();
            } else {
                SqrScanService.this.stopScanning();
            }
        }
    };

    /**
     * Default timed scan of 10000 ms, used when no usable timer extra is given.
     */
    private final MainHandler.MainTask scanJob = new MainHandler.MainTask() {
        @Override
        public void run() {
            SqrScanService.this.startScan(10000);
        }
    };

    /**
     * Fires when the timer alarm from startScan expires, so a timed scan that ran its full length
     * is reported as SCAN_FAIL.
     */
    private final MainHandler.MainTask timerJob = new MainHandler.MainTask() {
        @Override
        public void run() {
            SqrScanService.this.reportScanFailure();
        }
    };

    private final MainHandler.MainTask backgroundScanJob = new MainHandler.MainTask() {
        @Override
        public void run() {
            SqrScanService.this.startBackgroundScan();
        }
    };

    private final MainHandler.MainTask backgroundCheckJob = new MainHandler.MainTask() {
        @Override
        public void run() {
            SqrScanService.this.checkBackground();
        }
    };

    private final MainHandler.MainTask stopJob = new MainHandler.MainTask() {
        @Override
        public void run() {
            SqrScanService.this.stopScanning();
        }
    };

    /**
     * Returns the delay unchanged, so the useIdentityDelay flag in scheduleAlarm does not change
     * any timing.
     */
    private static int identityDelay(int delayMillis) {
        return delayMillis;
    }

    /**
     * Does nothing with callbacks; it is attached just before stop so that results from a session
     * being shut down are dropped.
     */
    private final DecodeListener idleListener = new DecodeListener() {
        @Override
        public void onResult(String result) {
        }

        @Override
        public void onError(int errorCode, String reason) {
        }
    };

    /**
     * Attached by startBackgroundScan; its matches are tagged "S".
     */
    private final DecodeListener soundListener = new DecodeListener() {
        @Override
        public void onResult(String result) {
            SqrScanService.this.notifyBeaconMatch(result, "S");
        }

        @Override
        public void onError(int errorCode, String reason) {
        }
    };

    private final DecodeListener scanListener = new DecodeListener() {
        @Override
        public void onResult(String result) {
            SqrScanService.this.notifyBeaconMatch(result, "M");
        }

        // On a decode error all alarms are cleared, and after 1 s the scan restarts with 1000 ms
        // less while more than 3000 ms remain. Starting from 10000 this gives restarts at 9000,
        // 8000 and so on down to 3000. The next error then sees 3000, which is not above 3000, so
        // it reports failure and zeroes the countdown. Each restart also re-arms the timer alarm
        // with the shorter delay.
        @Override
        public void onError(int errorCode, String reason) {
            Context context = SqrScanService.this.getApplicationContext();
            AlarmManager alarmManager = SqrScanService.this.getAlarmManager();
            alarmManager.cancel(SqrScanService.buildTimerAlarm(context));
            alarmManager.cancel(SqrScanService.buildCheckAlarm(context));
            alarmManager.cancel(SqrScanService.buildBackgroundCheckAlarm(context));

            MainHandler.postDelayed(new MainHandler.MainTask() {
                public void run() {
                    if (SqrScanService.this.countdownMillis > 3000) {
                        SqrScanService.this.startScan(SqrScanService.this.countdownMillis - 1000);
                        return;
                    }

                    SqrScanService.this.reportScanFailure();
                    SqrScanService.this.countdownMillis = 0;
                }
            }, 1000);
        }
    };

    static {
        random = new Random(SystemClock.uptimeMillis());
    }
}
