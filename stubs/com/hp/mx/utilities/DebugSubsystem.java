// Stand-in for the CMS's debug output: writes through java.util.logging under the owner class's name.
package com.hp.mx.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugSubsystem {

    private final Logger logger;

    public DebugSubsystem(Class owner) {
        logger = Logger.getLogger(owner.getName());
    }

    /** Logs the message with its {0}, {1}... placeholders filled from the arguments. */
    public void fine(String message, Object... arguments) {
        logger.log(Level.FINE, message, arguments);
    }

    /** Whether debug output is on; every level maps to FINE. */
    public boolean check(int level) {
        return logger.isLoggable(Level.FINE);
    }

    public void exception(Throwable thrown) {
        logger.log(Level.WARNING, thrown.toString(), thrown);
    }
}
