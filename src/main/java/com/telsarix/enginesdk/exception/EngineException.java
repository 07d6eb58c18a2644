/*
 * Checked exception that carries only a message string.
 */
package com.telsarix.enginesdk.exception;

public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }
}
