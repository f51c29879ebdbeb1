/*
 * Builds the application's RestTemplate bean on an Apache HttpClient whose pooled connections all
 * share one SSL context. When URI SSL is enabled, X.509 certificates from the trustedCAs folder
 * are parsed, put in an in-memory key store and passed, with the JVM default trust manager, to a
 * CompositeX509TrustManager, and the resulting TLS context is used for https. restTemplate must
 * load the certificates before building the request factory, because the factory reads the
 * sslContext field. If no certificate loads or trust setup fails, the JVM default SSL context is
 * used instead.
 */
package obvatia.restclient;

import obvatia.ApplicationProperties;
import obvatia.security.CompositeX509TrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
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
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestClientConfig {

    /**
     * Caps both the whole pool and each route at this value, so a single host can take every
     * connection in the pool.
     */
    private static final int MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS = 20;

    @Autowired
    private ApplicationProperties applicationProperties;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Set only by storeCertificatesInTrustManager after custom certificates load. Otherwise it
     * stays null until getClientHttpRequestFactory fills it with the JVM default.
     */
    private SSLContext sslContext;

    /**
     * All generated HttpClients will use the ClientHttpRequestFactory given by getClientHttpRequestFactory.
     * The ClientHttpRequestFactory is responsible in creation of HttpClients themselves.
     * This ensures all HttpClients are targeted at the same pool of HttpConnections.
     */
    @Bean
    public RestTemplate restTemplate() throws NoSuchAlgorithmException {
        // This must run first because it may set sslContext, which the factory built on the next
        // line reads when it registers the https socket factory.
        loadCertificatesFromDisk();
        return new RestTemplate(getClientHttpRequestFactory());
    }

    /**
     * HttpClients get their HttpConnections from a single connection pool provided by the connectionManager.
     */
    private ClientHttpRequestFactory getClientHttpRequestFactory() throws NoSuchAlgorithmException {
        RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistryBuilder = RegistryBuilder.create();

        // Falls back to the JVM default context when SSL is off, no certificate was found, or
        // trust setup failed.
        if (sslContext == null) {
            sslContext = SSLContext.getDefault();
        }

        // Sockets are chosen by scheme: https uses the chosen context with standard hostname
        // checks, and http uses plain sockets.
        socketFactoryRegistryBuilder = socketFactoryRegistryBuilder.register("https",
                new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier()));
        socketFactoryRegistryBuilder = socketFactoryRegistryBuilder.register("http",
                new PlainConnectionSocketFactory());

        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistryBuilder.build());
        // With both limits at 20, one route may use the whole pool. A 21st concurrent request
        // waits for a free connection.
        connectionManager.setMaxTotal(MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS);

        // The same timeout in seconds bounds opening a socket here and, below, waiting to lease a
        // pooled connection. A timeout of 10 gives each step up to 10 seconds.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(applicationProperties.timeout))
                .build();
        connectionManager.setDefaultConnectionConfig(connectionConfig);

        RequestConfig config = RequestConfig.custom()
                .setCookieSpec(StandardCookieSpec.STRICT)
                .setConnectionRequestTimeout(Timeout.ofSeconds(applicationProperties.timeout))
                .build();

        HttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(config)
                .build();

        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }

    public void loadCertificatesFromDisk() {
        // When SSL is off nothing is loaded, and sslContext stays null.
        if (applicationProperties.uriSslEnabled) {
            File[] certificateFiles = new File("trustedCAs").listFiles();
            // listFiles() returns null when the folder is missing or unreadable
            if (certificateFiles == null) {
                certificateFiles = new File[0];
            }

            List<Certificate> certificates = new ArrayList<>();
            for (File file : certificateFiles) {
                // Subfolders and files whose names fail isCertificateFile are skipped.
                if (file.isDirectory() || !isCertificateFile(file.getName())) {
                    continue;
                }

                try {
                    // A file that cannot be opened or parsed is logged and skipped, so one bad
                    // file does not stop the rest from loading.
                    Certificate certificate = CertificateFactory
                            .getInstance("X.509")
                            .generateCertificate(new FileInputStream(file));

                    certificates.add(certificate);
                } catch (CertificateException | FileNotFoundException ce) {
                    logger.error(ce);
                }
            }

            // An empty list leaves the default trust setup in place.
            if (certificates.isEmpty()) {
                logger.warn("No custom certificate loaded from trustedCAs folder!");
            } else {
                storeCertificatesInTrustManager(certificates);
                printInformationAboutLoadedCertificates(certificates);
            }
        }
    }

    private static void printInformationAboutLoadedCertificates(List<Certificate> certificates) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");

        // The counter is pre-incremented in the log call, so certificates are numbered from 1.
        int i = 0;
        logger.info("Successfully loaded {} certificate(s): ", certificates.size());
        for (Certificate cert : certificates) {
            // The cast holds because every entry came from an X.509 CertificateFactory.
            X509Certificate xCert = (X509Certificate) cert;
            logger.info("Certificate #{} Version: V{}", ++i, xCert.getVersion());

            logger.info(xCert.getIssuerX500Principal());
            logger.info("Serial number: {}", xCert.getSerialNumber().toString(16));
            logger.info("Signature algorithm: {}", xCert.getSigAlgName());

            // The key size stays 0 for key types other than RSA and DSA, and then no key line is
            // logged. For RSA it is the modulus bit length, for example 2048.
            int keySize = 0;
            PublicKey publicKey = xCert.getPublicKey();
            if (publicKey instanceof RSAPublicKey rsaPublicKey) {
                keySize = rsaPublicKey.getModulus().bitLength();
            } else if (publicKey instanceof DSAPublicKey dsaPublicKey) {
                keySize = dsaPublicKey.getY().bitLength();
            }
            if (keySize > 0) {
                logger.info("Public key algorithm: {} [{}]", xCert.getPublicKey().getAlgorithm(), keySize);
            }

            logger.info("Valid from {} until {}", dateFormatter.format(xCert.getNotBefore()), dateFormatter.format(xCert.getNotAfter()));
            logger.info("---");
        }
    }

    /**
     * Any failure here is logged and leaves sslContext unchanged, so the default context is used
     * later.
     */
    private void storeCertificatesInTrustManager(List<Certificate> certificates) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store gives the JVM default trust material. The first manager it returns
            // is cast to X509TrustManager and kept as the default one.
            tmf.init((KeyStore) null);
            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty store that holds only the certificates added
            // below.
            keyStore.load(null, null);
            int i = 1;
            for (Certificate certificate : certificates) {
                // Aliases run LocalPrintServer1, LocalPrintServer2 and so on, which keeps each
                // entry distinct.
                keyStore.setCertificateEntry("LocalPrintServer" + i++, certificate);
            }

            // Re-initialising the factory switches it to the custom store. The default manager was
            // taken earlier, so both can be passed to the composite.
            tmf.init(keyStore);
            TrustManager[] trustManagers = {new CompositeX509TrustManager(defaultTrustManager,
                    (X509TrustManager) tmf.getTrustManagers()[0])};

            // Null key managers and random source let the provider use its own defaults.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        } catch (Exception e) {
            logger.error("Failed to store custom certificates in java trust store!", e);
        }
    }

    /**
     * Matches names ending in .cer or in crt.
     */
    private static boolean isCertificateFile(String fileName) {
        return fileName.endsWith(".cer") || fileName.endsWith("crt");
    }
}
