/*
 * Runs main against an ApplicationServerStub and looks for the login line in the log file. It also
 * checks that LoggerManager.initialize throws IllegalStateException when config/log4j2.xml is
 * missing.
 */
package obvatia;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.logging.LoggerManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import appserver.ApplicationServerStub;

class LocalPrintServerApplicationTest {

    @Test
    void startLogsInToTheApplicationServerAndWritesTheLogFile() throws Exception {
        // Port 0 takes a free port. The stub answers both the REST calls and the credential check,
        // so both port arguments point to it.
        ApplicationServerStub stub = ApplicationServerStub.start(0, Path.of("stubs/appserver-data.json"), null, null);
        try {
            LocalPrintServerApplication.main(new String[] {"--server.port=0",
                    "--abs.appserver.rest.port=" + stub.port(), "--abs.ws.port=" + stub.port()});
            // The log file path comes from the logging configuration file.
            assertTrue(Files.readString(Path.of("logs/LocalPrintServer.log")).contains("Logged in to the application server as lps"));
        } finally {
            stub.stop();
        }
    }

    @Test
    void loggingRefusesToStartWithoutItsConfigurationFile() throws Exception {
        Path configuration = Path.of("config/log4j2.xml");
        Path aside = Path.of("config/log4j2.xml.aside");
        // The file is moved back in finally, so later tests still find it.
        Files.move(configuration, aside);
        try {
            assertThrows(IllegalStateException.class, LoggerManager::initialize);
        } finally {
            Files.move(aside, configuration);
        }
    }
}
