/*
 * Starts the app under WorknetApplication with an engine SDK whose integrity check fails. No
 * SDKManager is kept afterwards. The engine's own log under the files directory records the
 * refusal exactly twice, once before and once after a single restore. After that, unloadSDK only
 * logs that nothing is loaded.
 */
package kr.go.velrilin.worknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.telsarix.enginesdk.SDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = WorknetApplication.class)
public class SdkStartTest {

    @Test
    public void sdkRefusedByIntegrityCheckIsRestoredOnceAndLeftUnloaded() throws Exception {
        WorknetApplication app = (WorknetApplication) RuntimeEnvironment.getApplication();

        assertNull(app.getSDKManager());

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(),
                "telsarix/engine/log/normal/all.log").toPath()), StandardCharsets.UTF_8);
        // The count below splits the log with limit -1 so trailing empty pieces are kept, which
        // makes pieces minus one equal the occurrences even when the log ends with this text;
        // Pattern.quote stops the dots and the dollar sign acting as regex syntax.
        String refusal = "Initialize error. com.telsarix.enginesdk.SDKVerify$IntegrityException: mmsv.ini integrity check has failed.";
        // the first initialize and the one after restoreSDK are both refused
        assertEquals(2, log.split(java.util.regex.Pattern.quote(refusal), -1).length - 1);
        assertTrue(log.contains("restoreAll static done, result: 0"));
        // A single entry under the restoreMSDK tag shows the restore ran once, even though the
        // retried initialize was refused too.
        assertEquals(1, ShadowLog.getLogsForTag("WorknetApplication:restoreMSDK").size());

        app.unloadSDK(new Handler(Looper.getMainLooper()));
        assertEquals("SDK not loaded.", ShadowLog.getLogsForTag("WorknetApplication:unloadMSDK").get(0).msg);
        // restoreAll can still be called directly afterwards and returns 0.
        assertEquals(0, SDKManager.restoreAll(app));
    }
}
