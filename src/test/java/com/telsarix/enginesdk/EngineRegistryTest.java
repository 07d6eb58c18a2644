/*
 * Robolectric tests for parts of the engine SDK: the INI reader, updater version tracking in
 * EngineRegistry, the loaded state of SDKContext, and command files created under a different
 * default locale. Inputs are built in code or read from the app's bundled mmsv.ini asset, and
 * results are checked through public statics or a minimal anonymous SDKContext.
 */
package com.telsarix.enginesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class EngineRegistryTest {

    @Test
    public void iniSectionsDropCommentsAndEntriesOutsideSections() {
        // The input has a key before any section, an inline ; comment after a value and a line
        // starting with ;, so each rule of the reader is exercised at once.
        String ini = "orphan=1\n[LATEST_ENGINE_VERSION]\nversion = 7,8,9 ; latest\n;note=1\n[MIN_SDK_INT]\n21=1,1,1\n";
        HashMap<String, Properties> sections = new IniFileReader()
                .read(new ByteArrayInputStream(ini.getBytes(StandardCharsets.US_ASCII)));
        // Only the two bracketed sections are expected; the orphan key before the first header
        // creates no section.
        assertEquals(2, sections.size());
        // The expected value shows the inline comment and the spaces around it are trimmed.
        assertEquals("7,8,9", sections.get("LATEST_ENGINE_VERSION").getProperty("version"));
        assertNull(sections.get("LATEST_ENGINE_VERSION").getProperty(";note"));
        assertEquals("1,1,1", sections.get("MIN_SDK_INT").getProperty("21"));
    }

    @Test
    public void updaterOutdatedWhenBuildBelowLatestOfMmsv() throws Exception {
        HashMap<String, Properties> mmsv;
        // Reading the shipped asset keeps the test in step with its latest version instead of a
        // fixed number.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("telsarix/engine/mmsv.ini")) {
            mmsv = new IniFileReader().read(in);
        }
        // engine index 2 is the updater, as in Updater.setEngineInfo
        int latest = Integer.parseInt(mmsv.get("LATEST_ENGINE_VERSION").getProperty("version").split(",")[2].trim());

        // For example, with version = 7,8,9 the latest updater build is 9, and the first map below
        // carries build 8.
        TreeMap<String, String> versions = new TreeMap<>();
        // The test expects the number in parentheses of "1.0 (N)" to be the engine version, so one
        // below the latest counts as outdated.
        versions.put("libupdater.so", "1.0 (" + (latest - 1) + ")");
        EngineRegistry.setEngineVersions(SDKManager.ENGINE_ID.UPDATER, versions, latest);
        assertTrue(EngineRegistry.isEngineOutdated(SDKManager.ENGINE_ID.UPDATER));
        assertEquals(latest - 1, EngineRegistry.getEngineVersion(SDKManager.ENGINE_ID.UPDATER));

        versions = new TreeMap<>();
        // A build equal to the latest is expected not to be outdated.
        versions.put("libupdater.so", "1.0 (" + latest + ")");
        EngineRegistry.setEngineVersions(SDKManager.ENGINE_ID.UPDATER, versions, latest);
        assertFalse(EngineRegistry.isEngineOutdated(SDKManager.ENGINE_ID.UPDATER));

        TreeMap<String, String> noLibrary = new TreeMap<>();
        // An empty library map is expected to be rejected with IllegalArgumentException rather
        // than leaving a version unset.
        assertThrows(IllegalArgumentException.class, () -> EngineRegistry.setEngineVersions(SDKManager.ENGINE_ID.ROOT_CHECKER, noLibrary, latest));
    }

    @Test
    public void engineCountsAsLoadedOnlyInTheLoadedPhase() throws Exception {
        // Every abstract hook is stubbed so only the state handling of SDKContext is tested.
        SDKContext engine = new SDKContext(RuntimeEnvironment.getApplication()) {
            @Override protected void setEngineInfo() { }
            @Override protected String getModuleName() { return "test"; }
            @Override protected int load() { return 0; }
            @Override protected int unload() { return 0; }
            @Override protected String getCommandHistoryPath() { return null; }
            @Override protected String getCommandHistoryNativePath() { return null; }
            @Override public int getMaxSupportedAPILevel() { return 0; }
            @Override public int getMinSupportedAPILevel() { return 0; }
            @Override public boolean isEnginePatchable() { return false; }
            @Override public Map<String, String> getVersionAll() { return null; }
        };
        engine.setState(SDKContext.STATE.STATE_INITIALIZED);
        assertFalse(engine.isLoaded());
        engine.setState(SDKContext.STATE.STATE_LOADED);
        // The pending flag set in STATE_LOADED is expected not to change isLoaded, which depends
        // only on the state.
        engine.setStatePending(true);
        assertTrue(engine.isLoaded());
        engine.setState(SDKContext.STATE.STATE_UNLOADED);
        assertFalse(engine.isLoaded());
    }

    @Test
    public void commandFileOfArabicLocaleIsListedAndParsed() {
        Locale locale = Locale.getDefault();
        // The previous default locale is saved and restored in finally so other tests in the same
        // JVM keep it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cmd");
            SDKCommandManager.CommandInfo command = SDKCommandManager.createCommand(1, dir.getPath());
            // Exactly one file is expected, so the name made by createCommand under this locale
            // must still match commandFileFilter.
            File[] files = dir.listFiles(SDKCommandManager.commandFileFilter);
            assertEquals(1, files.length);
            assertNotNull(SDKCommandManager.loadCommandInfo(files[0]));
            // Removing the command must succeed, which also clears the directory for later runs.
            assertTrue(SDKCommandManager.removeCommand(command));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
