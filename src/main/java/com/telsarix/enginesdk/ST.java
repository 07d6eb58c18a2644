package com.telsarix.enginesdk;

/**
 * Symbol table: the run-time names of the classes, fields and methods the native side looks up,
 * one per SymIndex slot. Filled by the symbol registries when SDKManager is loaded.
 */
public class ST {
    public static String[] n;
}
