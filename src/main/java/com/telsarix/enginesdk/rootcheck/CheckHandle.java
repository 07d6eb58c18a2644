/*
 * Empty interface whose instances RootCheckRegistry stores through setHandle.
 */
package com.telsarix.enginesdk.rootcheck;

public interface CheckHandle {
}
