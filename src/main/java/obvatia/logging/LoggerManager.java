/*
 * Sets the log directory and file name as system properties, then loads the Log4j2 configuration
 * from config/log4j2.xml and stops startup with an exception when no logger context comes back.
 */
package obvatia.logging;

import java.io.File;

import org.apache.logging.log4j.core.LoggerContext;

public final class LoggerManager {

    private LoggerManager() {
        // not used
    }

    public static void initialize() {
        // Both properties are set before the configuration is loaded, so they are in place when it
        // is read.
        System.setProperty("log4j2.LogDir", "logs");
        System.setProperty("log4j2.AppLogFilename", "LocalPrintServer.log");
        LoggerContext loggerContext = LoggerConfiguration.initLogger("config" + File.separator + "log4j2.xml");

        if (loggerContext == null) {
            throw new IllegalStateException("log4j2.xml file is missing from config folder! Exiting...");
        }
    }

}
