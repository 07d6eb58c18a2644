/*
 * Checks the SDKLogger lifecycle on real files: initialize opens the normal log, debug logging
 * returns -1 until setDebugLog gives it a path, and after release both calls return a nonzero
 * result and write nothing more.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesFromInitializeUntilRelease() throws Exception {
        File normal = new File(tmp.getRoot(), "log/normal/all.log");
        File debug = new File(tmp.getRoot(), "log/debug/all.log");
        // The log/normal directory does not exist beforehand, so the test expects the logger to
        // create the path.
        SDKLogger.initialize(normal.getPath());
        assertEquals(0, SDKLogger.normalLog("T", "first"));
        assertEquals(-1, SDKLogger.debugLog("T", "not yet"));

        SDKLogger.setDebugLog(debug.getPath());
        assertEquals(0, SDKLogger.debugLog("T", "debug"));

        SDKLogger.release();
        assertTrue(SDKLogger.normalLog("T", "after release") != 0);
        assertTrue(SDKLogger.debugLog("T", "after release") != 0);

        List<String> lines = Files.readAllLines(normal.toPath(), StandardCharsets.UTF_8);
        // Only one line is expected: the writes after release must not reach the file.
        assertEquals(1, lines.size());
        // Each line is expected to end with the tag, a colon and the message, after whatever
        // prefix the logger writes.
        assertTrue(lines.get(0).endsWith(" T: first"));
        assertEquals(1, Files.readAllLines(debug.toPath(), StandardCharsets.UTF_8).size());
    }
}
