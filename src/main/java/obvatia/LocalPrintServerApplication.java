/*
 * Configures logging, starts the Spring application, then runs start-up checks on its beans: both
 * certificate loads, the check of the stored credentials and a login to the application server
 * with them. A failed check or login is only logged, and a runtime exception from any of these
 * steps is logged too, so main returns with the application still running.
 */
package obvatia;

import obvatia.authentication.Authenticator;
import obvatia.http.CommunicationService;
import obvatia.logging.LoggerManager;
import obvatia.util.AuthenticationService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class LocalPrintServerApplication {

    public static void main(String[] args) {
        // Comes before SpringApplication.run, so the log configuration is in place before Spring
        // or any bean logs anything.
        LoggerManager.initialize();
        // Spring keeps the logging configuration that LoggerManager loaded.
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
        Logger logger = LogManager.getLogger();

        ConfigurableApplicationContext context = SpringApplication.run(LocalPrintServerApplication.class, args);
        AuthenticationService authenticationService = context.getBean(AuthenticationService.class);
        try {
            authenticationService.loadCertificatesFromDisk();
            context.getBean(CommunicationService.class).loadCertificatesFromDisk();

            // The && skips the login when the stored credentials fail their check.
            if (authenticationService.checkStoredCredentials()
                    && context.getBean(Authenticator.class).testConnectionAndDetails(authenticationService.getUser(), authenticationService.getPass())) {
                logger.info("Logged in to the application server as {}", authenticationService.getUser());
            } else {
                logger.error("The check of the stored credentials or the login to the application server failed; print jobs log in again when they run");
            }
        } catch (RuntimeException e) {
            logger.error("The start-up checks failed", e);
        }
    }
}
