/*
 * Holds the session state for talking to the application server: the login token, system user id,
 * language id, the header set sent with each request and an optional TLS context. invoke sends a
 * request through a RestTemplate built for that call, copies any Set-Cookie from the response into
 * a Cookie header, and after an error whose message contains "401" asks Authenticator to log in
 * again once and then repeats the request. The token and ids must be set before
 * configureHttpHeaders, since headers are built from them only at that moment. When the protocol
 * is HTTPS, loadCertificatesFromDisk builds a TLS context that trusts certificates from a local
 * folder, and every request built afterwards uses it.
 */
package obvatia.http;

import obvatia.ApplicationProperties;
import obvatia.authentication.Authenticator;
import obvatia.util.AuthenticationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.configurationprocessor.json.JSONException;
import org.springframework.boot.configurationprocessor.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class CommunicationService {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Set by Authenticator after a login; while it is null, createHttpHeaders leaves out the
     * Authorization header.
     */
    private String authenticationToken;
    /**
     * Both ids start at zero, and the X-Abs-Session header is added only when both are positive.
     */
    private long systemUserID;
    private long languageID;

    /**
     * A shared, mutable header set that stays null until configureHttpHeaders or setHeaders runs;
     * invoke sends whatever it holds at call time.
     */
    private HttpHeaders headers;
    private SSLContext sslContext;

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Field injection lets the two beans refer to each other; retryToConnectToServer checks this
     * field for null before using it.
     */
    @Autowired
    private Authenticator authenticator;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Calls allow one re-login and repeat when the server answers 401.
     */
    public <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass) throws Exception {
        return invoke(url, method, requestBody, responseClass, true);
    }

    /**
     * The login itself passes false: a 401 to it is thrown, not answered by another login.
     */
    public <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass, boolean shouldRetryToConnect) throws Exception {
        // A new RestTemplate and HTTP client are built on each call, so the current sslContext and
        // timeout take effect at once, but no connections are reused across calls.
        RestTemplate restTemplate = new RestTemplate(getClientHttpRequestFactory());
        HttpEntity<Object> request = new HttpEntity<>(requestBody, headers);

        logger.debug("Invoking application server REST endpoint with url = {} and object = {}", url, requestBody);
        try {
            ResponseEntity<T> response = restTemplate.exchange(url, method, request, responseClass);
            refreshHeaders(response.getHeaders());
            return response;
        } catch (Exception exception) {
            // A 401 is recognised only by its text in the exception message. The repeat goes
            // through invoke with false, so each original call triggers at most one new login.
            if (exception.getMessage() != null && exception.getMessage().indexOf("401") >= 0 && shouldRetryToConnect) {
                return retryToConnectToServer(url, method, requestBody, responseClass, exception);
            }

            throw exception;
        }
    }

    private <T> ResponseEntity<T> retryToConnectToServer(String url, HttpMethod method, Object requestBody, Class<T> responseClass, Exception exception) throws Exception {
        logger.info("Request to server was unauthorized, trying to reconnect");
        // The login uses the credentials held by AuthenticationService and rebuilds the headers,
        // so the repeated request carries the new token. A failed login rethrows the original
        // exception. If authenticator is null, the request is repeated with no new login.
        if (authenticator != null && !authenticator.testConnectionAndDetails(authenticationService.getUser(), authenticationService.getPass())) {
            logger.info("Reconnection to server failed");
            throw exception;
        }
        logger.info("Reconnection to server was successful");
        return invoke(url, method, requestBody, responseClass, false);
    }

    private ClientHttpRequestFactory getClientHttpRequestFactory() {
        // The timeout property is in seconds; 30 becomes 30000 ms and is used for the connect,
        // read and connection-request limits. Values above 2147483 overflow int.
        int timeoutClientHttpRequestFactory = applicationProperties.timeout * 1000;
        // sslContext stays null unless certificates were loaded from disk; the default context is used then.
        HttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setTlsSocketStrategy(ClientTlsStrategyBuilder.create().setSslContext(sslContext).buildClassic())
                        .setDefaultConnectionConfig(ConnectionConfig.custom()
                                .setConnectTimeout(Timeout.ofMilliseconds(timeoutClientHttpRequestFactory)).build()) //in milliseconds
                        .build())
                .build();
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        clientHttpRequestFactory.setReadTimeout(timeoutClientHttpRequestFactory); //in milliseconds
        clientHttpRequestFactory.setConnectionRequestTimeout(timeoutClientHttpRequestFactory); //in milliseconds
        return clientHttpRequestFactory;
    }

    public void loadCertificatesFromDisk() {
        if ("HTTPS".equalsIgnoreCase(applicationProperties.urlProtocol)) {
            // The relative folder is resolved against the working directory. listFiles returns
            // null when the folder is missing or is not a directory, and the empty array then
            // leads to the "no certificate" error below.
            File[] certificateFiles = new File("absrest_certificates").listFiles();
            List<Certificate> certificates = new ArrayList<>();

            if (certificateFiles == null) {
                certificateFiles = new File[0];
            }

            for (final File file : certificateFiles) {
                // Subdirectories are skipped. A file that fails to parse is logged and left out,
                // while the other files still load.
                if (!file.isDirectory() && isCertificateFile(file.getName())) {
                    try {
                        Certificate certificate = CertificateFactory.getInstance("X.509").
                                generateCertificate(new FileInputStream(file));
                        certificates.add(certificate);
                    } catch (CertificateException | FileNotFoundException ce) {
                        logger.error(ce);
                    }
                }
            }

            // When nothing loads, sslContext keeps its old value, which is null on the first call,
            // so the client's default TLS setup applies.
            if (certificates.isEmpty()) {
                logger.error("HTTPS is enabled for the application server but no certificate was successfully loaded!");
            } else {
                storeCertificatesInTrustManager(certificates);
                printInformationAboutLoadedCertificates(certificates);
            }
        }
    }

    private void printInformationAboutLoadedCertificates(List<Certificate> certificates) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");
        int i = 0;
        logger.info("Successfully loaded {} certificate(s): ", certificates.size());
        for (Certificate cert : certificates) {
            // The cast holds because every entry came from an X.509 CertificateFactory.
            X509Certificate xCert = (X509Certificate) cert;
            logger.info("Certificate # {} Version: V{}", ++i, xCert.getVersion());
            logger.info(xCert.getIssuerX500Principal());
            // The serial number is logged in hex, so 255 appears as "ff".
            logger.info("Serial number: {}", xCert.getSerialNumber().toString(16));
            logger.info("Signature algorithm: {}", xCert.getSigAlgName());

            int keySize = 0;
            PublicKey publicKey = xCert.getPublicKey();

            // The key size is the RSA modulus length or the DSA public value length in bits. Other
            // key types leave it at 0, and the key line is then not logged.
            if (publicKey instanceof RSAPublicKey) {
                keySize = ((RSAPublicKey) publicKey).getModulus().bitLength();
            } else if (publicKey instanceof DSAPublicKey) {
                keySize = ((DSAPublicKey) publicKey).getY().bitLength();
            }

            if (keySize > 0) {
                logger.info("Public key algorithm: {} [{}]", xCert.getPublicKey().getAlgorithm(), keySize);
            }

            logger.info("Valid from {} until {}", dateFormatter.format(xCert.getNotBefore()), dateFormatter.format(xCert.getNotAfter()));
            logger.info("---");
        }
    }

    private void storeCertificatesInTrustManager(List<Certificate> certificates) {
        try {
            //store certificates in trustManager
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, which has to happen before entries can
            // be added.
            keyStore.load(null, null);
            int i = 0;
            for (Certificate cert : certificates) {
                // Aliases run LocalPrintServer0, LocalPrintServer1 and so on, so each certificate
                // gets its own entry instead of replacing an earlier one.
                keyStore.setCertificateEntry("LocalPrintServer" + i++, cert);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext securedContext = SSLContext.getInstance("TLS");
            // The trust managers accept the certificates in this keystore. Null key managers mean
            // no client certificate is offered, and null randomness selects the default source. If
            // any step throws, sslContext is left unchanged.
            securedContext.init(null, trustManagerFactory.getTrustManagers(), null);
            setSslContext(securedContext);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | KeyManagementException | IOException ex) {
            logger.error("ERROR occurred during certificate import process: ", ex);
        }
    }

    private boolean isCertificateFile(String fileName) {
        // The check is case-sensitive, so "A.CER" is skipped, and a name only needs to end in
        // "crt", with no dot required.
        return fileName.endsWith(".cer") || fileName.endsWith("crt");
    }

    /**
     * Requires headers to be non-null. For example, "JSESSIONID=abc; Path=/; HttpOnly" becomes
     * "JSESSIONID=abc" and replaces any earlier Cookie, so only one cookie is sent. A blank value
     * keeps the old cookie.
     */
    private void updateJSessionIDHeader(String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        // keep only the cookie itself, without its attributes
        int attributesStart = value.indexOf(";");
        if (attributesStart >= 0) {
            value = value.substring(0, attributesStart);
        }
        headers.remove("Set-Cookie");
        headers.remove("Cookie");
        headers.add("Cookie", value);
    }

    public HttpHeaders createHttpHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (authenticationToken != null) {
            httpHeaders.add("Authorization", "Bearer " + authenticationToken);
        }
        if (systemUserID > 0 && languageID > 0) {
            createXAbsSessionHeader(httpHeaders, systemUserID, languageID);
        }
        // These two headers are added on every build, whether or not a login has happened.
        httpHeaders.add("Content-Type", "application/json");
        httpHeaders.add("Accept", "*/*");
        return httpHeaders;
    }

    private void createXAbsSessionHeader(HttpHeaders httpHeaders, long systemUserID, long languageID) {
        JSONObject xAbsSessionHeader = new JSONObject();
        try {
            // businessUnitID and workstationID are always sent as -1. If building the JSON fails,
            // only this header is left out and the rest of the set is still returned.
            xAbsSessionHeader.put("businessUnitID", -1);
            xAbsSessionHeader.put("languageID", languageID);
            xAbsSessionHeader.put("workstationID", -1);
            xAbsSessionHeader.put("sysUserID", systemUserID);
            httpHeaders.add("X-Abs-Session", xAbsSessionHeader.toString());
        } catch (JSONException jsonex) {
            logger.error("An error has occurred while trying to create the X-Abs-Session header: {}", jsonex.toString());
        }
    }

    public void configureHttpHeaders() {
        // Replaces the whole header object, so a Cookie added earlier by refreshHeaders is
        // dropped.
        headers = createHttpHeaders();
    }

    public void refreshHeaders(HttpHeaders receivedHeaders) {
        // Only the first Set-Cookie value is used; with no Set-Cookie header the stored headers
        // stay unchanged.
        List<String> result = receivedHeaders.get("Set-Cookie");
        if (result != null) {
            updateJSessionIDHeader(result.get(0));
        }
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public long getLanguageID() {
        return languageID;
    }

    public void setLanguageID(long languageID) {
        this.languageID = languageID;
    }

}
