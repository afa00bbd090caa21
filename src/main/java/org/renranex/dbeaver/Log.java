/*
 * A named logger that hands its messages on to java.util.logging.
 */
package org.renranex.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void warn(String message, Throwable error) {
        logger.log(Level.WARNING, message, error);
    }
}
