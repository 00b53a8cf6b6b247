/*
 * Checked exception for explorer errors, created with or without a message.
 */
package com.zennorel.explorer.error;

public final class ExplorerException extends Exception {
    public ExplorerException() {
        super();
    }

    public ExplorerException(final String message) {
        super(message);
    }
}
