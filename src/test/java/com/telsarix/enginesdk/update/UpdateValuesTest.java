/*
 * Checks how ResultBase and UpdateResult report their code: a negative value survives only with
 * authResult 55, while authResult 52 or an unset one turns -3 into 0, and positive values pass
 * through unchanged.
 */
package com.telsarix.enginesdk.update;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateValuesTest {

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
