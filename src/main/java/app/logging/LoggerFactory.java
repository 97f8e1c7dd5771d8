/*
 * Builds a new wrapper around the java.util.logging logger with that name.
 */
package app.logging;

public class LoggerFactory {
    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
