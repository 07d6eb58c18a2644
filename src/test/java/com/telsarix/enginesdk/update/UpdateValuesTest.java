package com.telsarix.enginesdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateValuesTest {

    @Test
    public void configCarriesBuilderValuesAndDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // the configuration of SecurityChecker's engine update
        UpdateConfig config = new UpdateConfig.Builder(app)
                .setCountryCode(82).setNetworkOpt(0).setStableOnly(true).build();
        assertEquals(82, config.getCountryCode());
        assertEquals(0, config.getNetworkOpt());
        assertTrue(config.isStableOnly());
        assertEquals(Build.SUPPORTED_ABIS[0], config.getAbi());
        assertEquals(app.getFilesDir() + File.separator + "telsarix" + File.separator, config.getInstallDir());
        assertEquals(1, config.getSelectServer());
        assertNull(config.getServerUrl());

        UpdateConfig defaults = new UpdateConfig.Builder(app).build();
        assertEquals(1, defaults.getNetworkOpt());
        assertEquals("", defaults.getClientId());
    }

    @Test
    public void negativeValueKeptOnlyForExpiredLicence() {
        assertEquals(-3, new ResultBase(55, -3, null).getCode());
        assertEquals(0, new ResultBase(52, -3, null).getCode());
        assertEquals(4, new ResultBase(52, 4, null).getCode());

        UpdateResult result = new UpdateResult();
        result.value = -3;
        assertEquals(0, result.getCode());
        result.authResult = 55;
        assertEquals(-3, result.getCode());
    }
}
