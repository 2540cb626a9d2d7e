package com.calnera.jsystem.ws.impl;

import java.io.IOException;

/**
 * 
 *       Holds errors encountered while processing a message.
 *     
 */
public class ConsumerException extends IOException
{
    /**
     * Only the cause is recorded. The message stays null, so callers must read getCause() for
     * details.
     */
    ConsumerException(Throwable t)
    {
        initCause(t);
    }

}
