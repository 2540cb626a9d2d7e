/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.lanvebex.infra.scramble;

public final class ScramblingException extends RuntimeException {

    public ScramblingException(String aMessage) {
        super(aMessage);
    }
}
