/*
 * Holds a single static CheckHandle, which each setHandle call overwrites.
 */
package com.telsarix.enginesdk.rootcheck;

public class RootCheckRegistry {

    private static CheckHandle handle;

    public static void setHandle(CheckHandle handle) {
        RootCheckRegistry.handle = handle;
    }
}
