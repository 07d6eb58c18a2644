/*
 * Tests the RootCheckElement builder: scopes given with addScope are combined with a default
 * scope, the delay is limited to a range, property names are checked, and a context is required at
 * build time.
 */
package com.telsarix.enginesdk.rootcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.telsarix.enginesdk.DummyContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootCheckElementTest {

    @Test
    public void scopeAddsToDefaultAndDelayZeroMeansOneShot() {
        // the one-shot check of SecurityChecker: no setDelay
        RootCheckElement oneShot = new RootCheckElement.RootCheckElementBuilder(new DummyContext())
                .addScope(24).addFlags(0).putProperty("default-scope", "true").build();
        // The default scope 7 is expected to be ORed with 24, giving 31.
        assertEquals(7 | 24, oneShot.getScope());
        assertEquals(0, oneShot.getDelayMs());
        assertEquals("true", oneShot.properties.get("default-scope"));

        RootCheckElement.RootCheckElementBuilder builder = new RootCheckElement.RootCheckElementBuilder(new DummyContext());
        // 60 lies in range and stays; 0 becomes 5 and 601 is capped at 600, while an element built
        // without setDelay keeps 0, the one-shot case.
        assertEquals(60, builder.setDelay(60).build().getDelayMs());
        assertEquals(5, builder.setDelay(0).build().getDelayMs());
        assertEquals(600, builder.setDelay(601).build().getDelayMs());
    }

    @Test
    public void builderRejectsUnknownPropertyAndMissingContext() {
        // "default-scope" is accepted above, but "scope" is expected to be rejected at once when
        // put.
        assertThrows(IllegalArgumentException.class,
                () -> new RootCheckElement.RootCheckElementBuilder(new DummyContext()).putProperty("scope", "true"));
        // A null context is accepted by the constructor and is expected to fail only at build with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> new RootCheckElement.RootCheckElementBuilder(null).build());
    }
}
