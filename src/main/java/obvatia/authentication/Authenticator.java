/*
 * Checks a username and password against the application server by posting them to its
 * authentication endpoint through CommunicationService. On success it stores the returned token,
 * system user id and language id in that shared service and rebuilds its headers, so later
 * requests carry them. Every failure is logged with a translated message and reported as false
 * rather than thrown. CommunicationService calls back into testConnectionAndDetails to log in
 * again after a 401, so the two beans depend on each other.
 */
package obvatia.authentication;

import obvatia.ApplicationProperties;
import obvatia.authentication.entities.AuthenticationRequest;
import obvatia.authentication.entities.LanguageResource;
import obvatia.authentication.entities.LoginResponseDTO;
import obvatia.authentication.entities.SystemUserResource;
import obvatia.http.CommunicationService;
import obvatia.service.TranslationService;

import java.net.SocketTimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

/**
 * This class has the responsibility to authenticate a user against the application server.
 *
 * @see CommunicationService
 */
@Service
public class Authenticator {

    private final Logger logger = LogManager.getLogger();

    @Autowired
    private ApplicationProperties property;
    @Autowired
    private TranslationService translationService;
    @Autowired
    private CommunicationService communicationService;

    public String getURL() {
        return property.urlProtocol
                + "://"
                + property.applicationServerHostname
                + ":"
                + property.applicationServerRestEndpointPort;
    }

    /**
     * Logs into the application server with the given username and password
     * in order to test if the provided credentials are correct.
     */
    public boolean testConnectionAndDetails(String username, String password) {
        // Missing credentials are rejected before any request is built or sent.
        if (username == null || password == null) {
            return false;
        }

        String url = getURL() + "/authentication/authenticate";
        AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password);

        try {
            // invoke wraps the current header object into the request, so it must exist first;
            // before any login it holds only the content and accept headers.
            if (communicationService.getHeaders() == null) {
                communicationService.configureHttpHeaders();
            }
            // Passing false means a 401 from the login is thrown here instead of starting another
            // login, which would call this method again without end.
            ResponseEntity<LoginResponseDTO> response = communicationService.invoke(url, HttpMethod.POST, authenticationRequest, LoginResponseDTO.class, false);
            LoginResponseDTO loginResponse = response.getBody();
            if (loginResponse == null) {
                return false;
            }

            communicationService.setAuthenticationToken(loginResponse.getAuthToken());

            SystemUserResource systemUser = loginResponse.getSystemUser();
            if (systemUser == null) {
                return false;
            }

            LanguageResource language = systemUser.getLanguage();
            if (language == null) {
                return false;
            }

            // The ids must be set before configureHttpHeaders, because createHttpHeaders reads the
            // token and ids only at the moment it builds the new header object.
            communicationService.setSystemUserID(systemUser.getId());
            communicationService.setLanguageID(language.getId());
            communicationService.configureHttpHeaders();

            return true;
        } catch (ResourceAccessException ex) {
            // A timeout reaches here as a ResourceAccessException whose cause is
            // SocketTimeoutException and gets its own translated message; any other access error
            // logs its raw message.
            if (ex.getCause() instanceof SocketTimeoutException) {
                logger.error("{}", translationService.getString("lblErrTimeoutWevservicesValidateCredentials"));
            } else {
                logger.error(ex.getMessage());
            }
            return false;
        } catch (Exception ex) {
            // Other exceptions, such as an error status from the server, are sorted by their
            // message text in handleException.
            handleException(url, ex);
            return false;
        }
    }

    /**
     * Picks a log message by searching the exception text for "403" first, then "404"; the first
     * match wins, and a null message logs nothing. For example, "403 Forbidden" logs the connect
     * error with the URL and then the restart hint.
     */
    private void handleException(String url, Exception ex) {
        String errorMessage = ex.getMessage();
        if (errorMessage == null) {
            return;
        }
        if (errorMessage.indexOf("403") >= 0) {
            logger.error("{} : {} !", translationService.getString("lblCannotConnectToWebservices"), url);
            logger.error("{}", translationService.getString("lblChangeSettingsAndRestartApp"));
        } else if (errorMessage.indexOf("404") >= 0) {
            logger.error("{} {} {}",
                    translationService.getString("lblLPSCode1"),
                    property.localPrintServerCode,
                    translationService.getString("lblLPSCode2"));
        } else {
            logger.error("{} {}", translationService.getString("lblErrLoadConfig"), ex.getMessage());
        }
    }
}
