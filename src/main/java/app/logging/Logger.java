/*
 * Wraps a java.util.logging logger and checks the shared logging flag on every call, so enabling
 * logs takes effect immediately. error, errorWithCause and debug write to Android Log using the
 * logger's name as the tag. info and warn go through java.util.logging.
 */
package app.logging;

import android.util.Log;

import app.imageloader.AppSettings;

public class Logger {
    private java.util.logging.Logger logger;

    public Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        if (AppSettings.getInstance().isLoggingEnabled()) {
            logger.info(message);
        }
    }

    public void error(String message) {
        if (AppSettings.getInstance().isLoggingEnabled()) {
            Log.e(logger.getName(), message);
        }
    }

    public void errorWithCause(String message, Throwable e) {
        if (AppSettings.getInstance().isLoggingEnabled()) {
            Log.e(logger.getName(), message, e);
        }
    }

    public void debug(String message) {
        if (AppSettings.getInstance().isLoggingEnabled()) {
            Log.d(logger.getName(), message);
        }
    }

    public void warn(String message) {
        if (AppSettings.getInstance().isLoggingEnabled()) {
            logger.warning(message);
        }
    }
}
