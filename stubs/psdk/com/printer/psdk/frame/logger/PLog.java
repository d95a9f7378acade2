// Stand-in for the printer maker's SDK (not served): PLog, its logger, writing to java.util.logging.
// Holds only the members the first commit's SDK files call.
package com.printer.psdk.frame.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class PLog {

    private static final Logger LOGGER = Logger.getLogger("psdk");

    private PLog() {
    }

    /** Each "{}" in the message takes the next argument. */
    public static void debug(String message, Object... arguments) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(format(message, arguments));
        }
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(String message, Throwable error) {
        LOGGER.log(Level.SEVERE, message, error);
    }

    private static String format(String message, Object[] arguments) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object argument : arguments) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(message, from, at).append(argument);
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }
}
