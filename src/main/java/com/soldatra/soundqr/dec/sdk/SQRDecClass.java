/*
 * Runs a native sound decoder and restarts it on a broadcast-and-alarm loop. The constructor picks
 * a Looper, creates a DecoderHandler and hands the native layer a weak reference and the package
 * name. It also builds a package-scoped startup broadcast. startDecoder registers the receiver and
 * sends that broadcast. While started, the receiver posts startRunnable, which starts the native
 * decoder by type. If alarms are on, the receiver also schedules an exact alarm that re-sends the
 * same broadcast. Results and errors arrive as messages to DecoderHandler, which forwards them to
 * the DecodeListener. The expected order of calls is startDecoder, then stopDecoder, then release.
 */
package com.soldatra.soundqr.dec.sdk;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;

@SuppressWarnings("JniMissingFunction")
class SQRDecClass extends DecoderBase {
    /**
     * Static, so this one flag turns debug logging on or off for every instance.
     */
    public static boolean debug = false;

    private static final String TAG2 = "SQRDecClass";

    static { System.loadLibrary("SQRDecLibrary"); }

    /**
     * Counts timeout messages; a decoded result, but not a sensing notice, resets it to zero.
     */
    private int timeoutCount = 0;
    /**
     * Delay in milliseconds between alarm-driven restarts of the native decoder.
     */
    private int alarmInterval = 3000;
    /**
     * Runs startRunnable on the creating thread's looper, or on the main looper when that thread
     * has none.
     */
    private Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private IntentFilter intentFilter = new IntentFilter();
    private Context context;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock = null;
    private AudioManager audioManager;
    private AlarmManager alarmManager;
    /**
     * Same object is armed by scheduleAlarm and cancelled by stopDecoder, so cancelling matches
     * the pending alarm.
     */
    private PendingIntent alarmIntent;
    private DecoderHandler messageHandler;
    private DecodeListener listener;

    private boolean started = false;
    private boolean ready = true;

    private int decoderType = 0;
    /**
     * Static and public, so the most recent startDecoder call sets it for every instance; it is
     * both the loop flag for _StartDecoder and the receiver's test for re-arming the alarm.
     */
    public static boolean alarmEnabled = false;

    private boolean paused = false;

    private native void _StartUpLinkDecoder();
    private native void _StartDownLinkDecoder();
    private native void _StartDecoder(boolean loop_x);
    private native void _StopDecoder();
    private native void _native_finalize();

    /**
     * Chooses the native start by decoderType: 1 starts up-link, 2 starts down-link, and any other
     * value starts the default decoder with alarmEnabled as its loop flag. For example, type 0
     * with alarms on calls _StartDecoder(true).
     */
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            if ( decoderType == 1 ) {
                _StartUpLinkDecoder();
            } else if ( decoderType == 2 ) {
                _StartDownLinkDecoder();
            } else {
                _StartDecoder(alarmEnabled);
            }
        }
    };

    private final BroadcastReceiver startupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.run.ACTION.DECODER_STARTUP_NEW")) {
                if (debug)
                    Log.d(TAG2, "ACTION_DECODER_STARTUP");
                // After stopDecoder, started is false, so late broadcasts are ignored and the
                // alarm loop ends.
                if (started) {
                    // Posting keeps the native start on the handler's thread and lets stopDecoder
                    // remove a start that has not yet run.
                    handler.post(startRunnable);
                    if (alarmEnabled) {
                        // The alarm fires only once, so it is re-armed on each broadcast; starts
                        // repeat every alarmInterval ms (3000 by default) while started is true.
                        scheduleAlarm(alarmInterval);
                    }
                }
            }
        }
    };

    private final native void _native_init(Object weak_this, String packageName);

    public SQRDecClass(Context ctx) {
        super(ctx);
        context = ctx;
        if (debug) Log.d(TAG2, "Initialize");

        Looper looper = Looper.myLooper();
        if (looper != null) {
            messageHandler = new DecoderHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                messageHandler = new DecoderHandler(this, looper);
            } else {
                messageHandler = null;
            }
        }

        // Passing a weak reference means the native layer's handle alone does not keep this object
        // alive.
        _native_init(new WeakReference<>(this), context.getPackageName());

        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG2);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // The filter, the constructed intent and sendMasterCheck use the same action string; the
        // receiver only reacts when these strings match.
        intentFilter.addAction("com.run.ACTION.DECODER_STARTUP_NEW");

        Intent intent = new Intent("com.run.ACTION.DECODER_STARTUP_NEW");
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_IMMUTABLE; the target intent is limited to this package, so the
        // alarm broadcast stays inside the app.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    public void startDecoder(boolean alarm, int type) {
        // A second call while started is ignored, so the alarm flag and type only change after
        // stopDecoder.
        if (started)
            return;
        if (debug)
            Log.d(TAG2, "StartDecoder");

        started = true;
        alarmEnabled = alarm;
        decoderType = type;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver must declare its export state; RECEIVER_NOT_EXPORTED
            // accepts only broadcasts sent from this app.
            context.registerReceiver(startupReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(startupReceiver, intentFilter);
        }

        // On API 15 and below, the receiver stays registered and started stays true, but no
        // startup broadcast is sent, so decoding does not begin.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (debug)
                Log.e(TAG2, "The device API version does not support");
            return;
        }
        // The first start uses the same broadcast as the alarm, so the first start and later
        // restarts follow one path.
        sendMasterCheck();
    }

    public void stopDecoder() {
        if (!started)
            return;
        if (debug)
            Log.d(TAG2, "StopDecoder");
        // The queued start and the alarm are cleared before the native stop, so neither can
        // restart the decoder afterwards.
        handler.removeCallbacks(startRunnable);
        alarmManager.cancel(alarmIntent);
        _StopDecoder();
        started = false;
        ready = false;
    }

    public void release() {
        if (debug)
            Log.d(TAG2, "Release");
        stopDecoder();
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, for example when release is called without startDecoder; that case is
            // ignored.
            context.unregisterReceiver(startupReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        _native_finalize();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleAlarm(int alarmDuration) {
        if (debug)
            Log.d(TAG2, "SetAlarmLoop Duration : " + alarmDuration);
        // Before KITKAT, set fires at the exact time; from KITKAT on it may be batched, so
        // setExact is used to keep the interval.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + alarmDuration, alarmIntent);
        } else {
            alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + alarmDuration, alarmIntent);
        }
    }

    private void sendMasterCheck() {
        if (debug)
            Log.d(TAG2, "MasterCheck Process");
        Intent i = new Intent("com.run.ACTION.DECODER_STARTUP_NEW");
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    private class DecoderHandler extends Handler {
        private SQRDecClass decoder;

        public DecoderHandler(SQRDecClass decoder, Looper looper) {
            super(looper);
            this.decoder = decoder;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes: -1 is an error with its code in arg1, -200 is a timeout, and 200 is a result.
            // A 200 with arg1 equal to 10 is only a sensing notice and is not passed to the
            // listener.
            switch (msg.what) {
                case -1: // decoder error
                    if (debug)
                        Log.e(TAG2, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    try {
                        // When no listener is set, the NullPointerException is caught and the
                        // message is dropped.
                        this.decoder.listener.onError(msg.arg1, "");
                    } catch (NullPointerException er) {
                        break;
                    }
                    break;
                case -200: // timeout
                    // Timeouts are only counted and logged; arg1 of -10 marks a sensing timeout,
                    // and any other value a detect timeout.
                    timeoutCount++;
                    if (msg.arg1 == -10) {
                        if (debug)
                            Log.d(TAG2, "SQR SENSING TIMEOUT");
                    } else {
                        if (debug)
                            Log.d(TAG2, "SQR DETECT TIMEOUT");
                    }
                    break;
                case 200: // result
                    if (msg.arg1 == 10) {
                        if (debug)
                            Log.d(TAG2, "SQR SENSING DETECTED");
                        break;
                    }
                    timeoutCount = 0;
                    if (debug)
                        Log.d(TAG2, "QR_RESULT : " + (String)msg.obj);
                    try {
                        this.decoder.listener.onResult((String)msg.obj);
                    } catch (NullPointerException er) {
                        break;
                    }
                    break;
                default:
                    if (debug)
                        Log.e(TAG2, "Unknown message type " + msg.what);
                    break;
            }
        }
    }
}
