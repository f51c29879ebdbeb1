/*
 * Posts print jobs to the running server and checks the answer codes and the PostScript that
 * reaches the registered printer. The ApplicationServerStub starts before the Spring context so
 * that its port can feed the properties, and tests that restart it reuse that port. A static
 * buffer collects the printer's output and is emptied before each test. Some tests also change
 * bean state directly, such as the password or the property fields, or read the session headers.
 */
package obvatia.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.ApplicationProperties;
import obvatia.authentication.Authenticator;
import obvatia.authentication.EncryptionService;
import obvatia.dto.PrinterResponseDTO;
import obvatia.dto.PrinterResponseDTO.ErrorCode;
import obvatia.http.CommunicationService;
import obvatia.util.AuthenticationService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestClient;

import appserver.ApplicationServerStub;

/**
 * Print jobs through the running server, logged in to the stand-in application server, printing on
 * the JDK's PostScript stream printer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PrintJobTest {

    /**
     * Users, workstations and printers come from this data file, for example user lps with its
     * password and the codes WS-TEST, WS-UNKNOWN and WS-RETIRED.
     */
    private static final Path DATA = Path.of("stubs/appserver-data.json");
    /**
     * Static so that registerPrinter, which runs before any test instance exists, can hand it to
     * the printer. Tests read the printed bytes from it.
     */
    private static final ByteArrayOutputStream postscript = new ByteArrayOutputStream();
    /**
     * Static because DynamicPropertySource runs before the context exists, and restarts replace
     * it.
     */
    private static ApplicationServerStub stub;

    @DynamicPropertySource
    static void applicationServer(DynamicPropertyRegistry registry) throws Exception {
        stub = ApplicationServerStub.start(0, DATA, null, null);
        // stub::port binds to the stub object that exists at this point. The value is read when
        // the context starts.
        registry.add("abs.appserver.rest.port", stub::port);
        registry.add("abs.ws.port", stub::port);
    }

    /**
     * The JDK's "Postscript output" stream printer; registerService refuses stream printers, so a lookup hands it on.
     */
    @BeforeAll
    static void registerPrinter() {
        // The first factory for Pageable to PostScript is taken, and its service writes every job
        // into the postscript buffer.
        PrintService printer = StreamPrintServiceFactory
                .lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0]
                .getPrintService(postscript);
        // Once registered, PrintServiceLookup.lookupPrintServices, which the controller calls,
        // also returns this printer, whatever flavor or attributes are asked for.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return new PrintService[] {printer};
            }

            public PrintService[] getPrintServices() {
                return new PrintService[] {printer};
            }

            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }

            public PrintService getDefaultPrintService() {
                return printer;
            }
        });
    }

    @LocalServerPort
    private int port;
    @Autowired
    private ApplicationProperties property;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private Authenticator authenticator;
    @Autowired
    private CommunicationService communicationService;
    @Autowired
    private EncryptionService encryptionService;

    /**
     * Each test starts with the stored credentials checked and an empty print buffer.
     */
    @BeforeEach
    void storedCredentials() {
        assertTrue(authenticationService.checkStoredCredentials());
        postscript.reset();
    }

    /**
     * All three routes take the same JSON body. The answer body is read as a PrinterResponseDTO.
     */
    private PrinterResponseDTO print(String route, String wsCode, long uniqueBundleID) {
        return RestClient.create().post().uri("http://localhost:" + port + route)
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("dialogCode", "BUNDLE", "wsCode", wsCode, "uniqueBundleID", uniqueBundleID))
                .retrieve().body(PrinterResponseDTO.class);
    }

    /**
     * The new stub keeps no tokens, so the token the server holds is rejected with 401 on the next
     * printing call.
     */
    private void restartApplicationServer() throws Exception {
        int stubPort = stub.port();
        stub.stop();
        // The stub restarts on the same port, because the beans took that port from the properties
        // once, at context start.
        stub = ApplicationServerStub.start(stubPort, DATA, null, null);
    }

    @ParameterizedTest
    @ValueSource(strings = {"/BundleStickerPrintJob", "/InfinityBundleStickerPrintJob", "/InfinityCustomerBundleStickerPrintJob"})
    void printsEachStickerOnTheConfiguredPrinter(String route) {
        // "%%Page:" marks a page in PostScript output, so at least one page was written.
        // ISO_8859_1 turns every byte into a character.
        assertEquals(ErrorCode.PRINTED, print(route, "WS-TEST", 42).getErrorCode());
        assertTrue(postscript.toString(StandardCharsets.ISO_8859_1).contains("%%Page:"));
    }

    @Test
    void answersWhatStopsAJobBeforeItPrints() throws Exception {
        // Uses bundle id 0, which the expected answer shows the subclass's validation rejects
        // before any call is made.
        assertEquals(ErrorCode.INVALID_BUNDLE_STICKER_ID, print("/BundleStickerPrintJob", "WS-TEST", 0).getErrorCode());
        // The data file is expected to have no configuration for WS-UNKNOWN.
        assertEquals(ErrorCode.NOFPCFOUND, print("/BundleStickerPrintJob", "WS-UNKNOWN", 42).getErrorCode());
        // The printer configured for WS-RETIRED is not among the JVM's print services.
        assertEquals(ErrorCode.PRINTERNOTFOUND, print("/BundleStickerPrintJob", "WS-RETIRED", 42).getErrorCode());
        int stubPort = stub.port();
        stub.stop();
        try {
            // With the stub stopped, the connection is refused. The cause is not a
            // SocketTimeoutException, so the answer is CANNOTCONNECTWEBSRV.
            assertEquals(ErrorCode.CANNOTCONNECTWEBSRV, print("/BundleStickerPrintJob", "WS-TEST", 42).getErrorCode());
        } finally {
            stub = ApplicationServerStub.start(stubPort, DATA, null, null);
        }
        // None of the four jobs reached the printer.
        assertEquals(0, postscript.size());
    }

    @Test
    void loginSetsTheSessionHeaders() {
        assertFalse(authenticator.testConnectionAndDetails("lps", "wrong"));
        assertTrue(authenticator.testConnectionAndDetails("lps", "lps-secret"));
        // After a login, the session headers carry the new token as a Bearer value.
        assertEquals(List.of("Bearer " + communicationService.getAuthenticationToken()), communicationService.getHeaders().get("Authorization"));
        String session = communicationService.getHeaders().getFirst("X-Abs-Session");
        // The test expects ids 7 and 2, which the stub returns for lps from the data file's id and
        // languageId.
        assertTrue(session.contains("\"sysUserID\":7") && session.contains("\"languageID\":2"), session);
    }

    @Test
    void aJobAfterTheApplicationServerRestartedLogsInAgainOnce() throws Exception {
        // The test expects a rejected token to cause exactly one new login, which yields a
        // different token and lets the job print.
        assertTrue(authenticator.testConnectionAndDetails("lps", "lps-secret"));
        String token = communicationService.getAuthenticationToken();
        restartApplicationServer();
        assertEquals(ErrorCode.PRINTED, print("/BundleStickerPrintJob", "WS-TEST", 43).getErrorCode());
        assertNotEquals(token, communicationService.getAuthenticationToken());

        // When that login fails too, the 401 goes back to the client.
        authenticationService.setPass("wrong");
        restartApplicationServer();
        assertEquals(ErrorCode.UNAUTHORIZED, print("/BundleStickerPrintJob", "WS-TEST", 44).getErrorCode());
    }

    /**
     * Writes a plain password into the settings file and sets the bean field by hand, since the
     * field was injected at context start and is not read from the file again.
     */
    @Test
    void aPlainPasswordIsStoredEncryptedAndStillPassesAtTheNextStart() throws Exception {
        Path settings = Path.of("config/application.properties");
        Files.writeString(settings, Files.readString(settings).replaceFirst("(?m)^abs\\.sysuser\\.password=.*$", "abs.sysuser.password=lps-secret"));
        property.password = "lps-secret";
        assertTrue(authenticationService.checkStoredCredentials());

        String stored = Files.readString(settings);
        // The test expects checkStoredCredentials to empty the plain line and store the password
        // only encrypted.
        assertTrue(stored.contains("\nabs.sysuser.password=\n") && !stored.contains("lps-secret"), stored);
        // (?s) lets .* cross line breaks, so the group captures the whole value of the encrypted
        // password line.
        String encrypted = stored.replaceFirst("(?s).*\nabs\\.sysuser\\.encrypted\\.password=([^\n]*)\n.*", "$1");
        assertEquals("lps-secret", encryptionService.decrypt(encrypted));

        // Repeats what the next start sees: an empty plain password and the encrypted one.
        property.password = "";
        property.encryptedPassword = encrypted;
        assertTrue(authenticationService.checkStoredCredentials());
        // The connection test uses the password held in memory, so "wrong" fails even though the
        // stored one is right.
        authenticationService.setPass("wrong");
        assertFalse(authenticationService.testConnectionAndCredentials());
    }
}
