/*
 * Checks SDKVerify against a file carrying a signature trailer built by signed: a well-formed
 * trailer is found at the end of the data, a random signature fails verifyFiles, and a month of 13
 * makes getSignatureStartOffset report -1.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.telsarix.enginesdk.update.EngineManagerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SDKVerifyTest {

    /** [data][year, month, day, serial][256-byte signature][cert type 1][trailer length], little endian */
    private static byte[] signed(byte[] data, int month) {
        // The fixed seed 1 gives the same bytes on every run, so results are repeatable.
        byte[] signature = new byte[256];
        new Random(1).nextBytes(signature);
        // 280 = 4 date ints (16 bytes) + 256 signature bytes + cert type (4) + trailer length (4),
        // and the last int stores that same 280.
        return ByteBuffer.allocate(data.length + 280).order(ByteOrder.LITTLE_ENDIAN)
                .put(data).putInt(2024).putInt(month).putInt(1).putInt(1)
                .put(signature).putInt(1).putInt(280).array();
    }

    @Test
    public void rejectsFileWhoseSignatureDoesNotVerify() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Metadata and the verifier are initialized before a SDKVerify instance is made, the order
        // the test relies on.
        EngineMeta.loadMeta(app);
        SDKVerify.initialize(app, EngineManagerWrapper.getWrapper());
        byte[] data = "[LATEST_ENGINE_VERSION]\nversion=1,1,1\n".getBytes(StandardCharsets.US_ASCII);
        File file = new File(app.getFilesDir(), "mmsv.ini");
        Files.write(file.toPath(), signed(data, 1));

        SDKVerify verify = new SDKVerify();
        // The trailer is expected to start exactly at the end of the data, so its offset equals
        // the data length.
        assertEquals(data.length, verify.getSignatureStartOffset(file.getPath()));
        assertFalse(verify.verifyFiles(new String[]{file.getPath()}));

        Files.write(file.toPath(), signed(data, 13));
        // An invalid month 13 in the trailer date is expected to make the offset lookup fail with
        // -1.
        assertEquals(-1, verify.getSignatureStartOffset(file.getPath()));
    }
}
