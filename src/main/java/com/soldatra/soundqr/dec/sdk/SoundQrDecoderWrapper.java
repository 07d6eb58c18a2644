package com.soldatra.soundqr.dec.sdk;

import android.content.Context;

/**
 * Wraps one decoder. The running flag ignores repeated start or stop calls, so the decoder sees
 * each transition only once.
 */
public class SoundQrDecoderWrapper {

    private SQRDecClass decoder;
    private static final String TAG = "b";
    private boolean running = false;

    public SoundQrDecoderWrapper(Context context) {
        decoder = new SQRDecClass(context);
    }

    public void setListener(DecodeListener listener) {
        decoder.setListener(listener);
    }

    /**
     * Start QR decoding
     * 
     * @param alarmEnabled whether decoding is restarted in an alarm loop
     * @param type decoder type: 1 up-link, 2 down-link, otherwise the default decoder
     */
    public void start(boolean alarmEnabled, int type) {
        if (running)
            return;
        running = true;
        decoder.startDecoder(alarmEnabled, type);
    }

    /**
     * Stop QR decoding
     */
    public void stop() {
        if (!running)
            return;
        decoder.stopDecoder();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Release the QR decoding engine
     */
    public void release() {
        // Stops first so that decoder.release finds decoding already stopped before it unregisters
        // and finalizes.
        stop();
        decoder.release();
    }
}
