/*
 * Opens byte streams per app id for saving and restoring queue contents; MessageQueueImpl closes
 * the output stream it gets and hands the input stream to JsonUtils.
 */
package com.dralavio.mobileworker.comms.queue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Iterfaces for streams (characters) data persistence
 *
 */
public interface StreamPersistenceProvider {
    InputStream openPersistenceInputStream(String appId) throws IOException;

    OutputStream openPersistenceOutputStream(String appId) throws IOException;
}
