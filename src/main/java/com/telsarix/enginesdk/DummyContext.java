package com.telsarix.enginesdk;

import android.content.ContextWrapper;

/**
 * A Context with no base. The symbol registries plant a fresh one in a field to find that field.
 */
public class DummyContext extends ContextWrapper {
    public DummyContext() {
        super(null);
    }
}
