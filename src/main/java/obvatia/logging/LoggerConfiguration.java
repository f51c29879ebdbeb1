package obvatia.logging;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public final class LoggerConfiguration {

    private LoggerConfiguration() {
        // not used
    }

    /**
     * @return the logger context configured from the given file, or null when there is no such file
     */
    public static LoggerContext initLogger(String configurationFilePath) {
        File configurationFile = new File(configurationFilePath);
        if (!configurationFile.isFile()) {
            return null;
        }
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        // Setting the location reconfigures the context from that file, also when it already runs.
        loggerContext.setConfigLocation(configurationFile.toURI());
        return loggerContext;
    }
}
