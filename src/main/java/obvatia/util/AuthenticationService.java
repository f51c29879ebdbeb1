package obvatia.util;

import obvatia.ApplicationProperties;
import obvatia.authentication.EncryptionService;
import obvatia.constants.Constants;
import obvatia.service.TranslationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Service
public class AuthenticationService {

	@Autowired
	private ApplicationProperties property;
	@Autowired
	private EncryptionService encryptionService;	
	@Autowired
	TranslationService translationService;

	private HttpHeaders headers;

	private String user;
	private String pass;
	private SSLContext sslContext;
	private int timeout;

	private final Logger logger = LogManager.getLogger(AuthenticationService.class);

	/**
	 * Encrypt the current password and write it to the properties file, clearing the plain one
	 */
	private void storeEncryptedPassword() {
		String encryptedPassword = "";
		try {
			encryptedPassword = encryptionService.encrypt(getPass());

	        Map<String, String> changes = new HashMap<String, String>();
	        
	        //Clear not encrypted password from file
	        changes.put("abs.sysuser.password=", "abs.sysuser.password=");
	        //Add encrypted password to file
	        changes.put("abs.sysuser.encrypted.password=", "abs.sysuser.encrypted.password=" + encryptedPassword);
	        Utils.replaceTextInFile(changes, Constants.APPLICATION_PROPERTIES_FILEPATH);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
			// Nothing is written on failure, and the plain password stays in memory, so the
			// connection test still runs.
			logger.error("Failed to encrypt the system user password!", e);
		}
	}

	/**
	 * Check the credentials in the application.properties file
	 * @return True if credentials are ok, false in other case
	 */
	public boolean checkStoredCredentials() {
		// Returns before the password or timeout is set.
		if(property.systemUser == null){
			//If system user is null...
			return false;
		}
		//Set system user from property file
		setUser(property.systemUser);

		//Check if a not encrypted password needs to be stored in the file
		if(property.password != null && !property.password.isBlank()) {
			//Set password from property file and store encrypted password in properties file
			setPass(property.password);
			storeEncryptedPassword();
		} else {
			try {
				//Decrypt stored password
				setPass(encryptionService.decrypt(property.encryptedPassword));
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException
					| IllegalBlockSizeException ex) {
				logger.error("Failed to check credentials from file!", ex);
				// Returns before the timeout is set or the service is called.
				return false;
			}
		}
		//Set timeout from property file
		setTimeout(property.timeout);

		return testConnectionAndCredentials();
	}

	/**
	 * Test the connections to Webservices and the credentials.
	 * @return True if the web service can be called successfully, false in the other case
	 */
	public boolean testConnectionAndCredentials(){
		if(getUser() == null || getPass() == null){
			return false;
		}

		String url = property.urlProtocol + "://" + property.wsHostname + ":" + property.wsPort + "/" + property.deployedContext + "/rest/v1/printing/Test";
		RestTemplate restTemplate = new RestTemplate(getClientHttpRequestFactory());
		
		// Headers are rebuilt on every test, which drops any earlier Cookie, so a new session
		// starts from the Basic credentials.
		createHeaders();

		HttpEntity<String> request = new HttpEntity<>(getHeaders());
	
		try {
			ResponseEntity<String> result = restTemplate.exchange(url, HttpMethod.PUT, request, String.class);
			// Copies the session cookie into the shared headers so later calls reuse it.
			refreshHeaders(result.getHeaders());
		} catch (HttpClientErrorException ex){
			// The status is found by searching the message text, checked in the order 401, 403,
			// 404; every client error returns false.
			if(ex.getMessage().indexOf("401")>=0){
				logger.error("{}", translationService.getString("lblInvalidCredentials"));				
				return false;
			} else if(ex.getMessage().indexOf("403")>=0) {
				logger.error("{} : {} !", translationService.getString("lblCannotConnectToWebservices"), url);
				logger.error("{}", translationService.getString("lblChangeSettingsAndRestartApp"));					
				return false;
			} else if(ex.getMessage().indexOf("404")>=0) { //The endpoint to test is found but not the object with ID: abs.localprintserver.code
				logger.error("{} {} {}", translationService.getString("lblLPSCode1"), property.localPrintServerCode, translationService.getString("lblLPSCode2"));				
				return false;
			} else {
				logger.error("{} {}", translationService.getString("lblErrLoadConfig"), ex.getMessage());											
				return false;
			}
		} catch (ResourceAccessException ex) {
			// A timeout gets a translated message; other access failures log the raw message.
			if(ex.getCause() instanceof SocketTimeoutException){
				logger.error("{}", translationService.getString("lblErrTimeoutWevservicesValidateCredentials"));				
			} else {
				logger.error(ex.getMessage());				
			}
			return false;
		}

		return true;
	}
	
	/**
	 * Create HTTP Headers needed by all Rest operations inside this client application
	 */
	private void createHeaders() {
		// Example: user "svc" and pass "pw" give "svc:pw", sent as "Basic c3ZjOnB3". getBytes uses
		// the platform default charset.
		String plainCreds = getUser() + ":" + getPass();
		byte[] plainCredsBytes = plainCreds.getBytes();
		byte[] base64CredsBytes = Base64.encodeBase64(plainCredsBytes);
		String base64Creds = new String(base64CredsBytes);
		 
		HttpHeaders httpHeaders = new HttpHeaders();		
		httpHeaders.add("Authorization", "Basic " + base64Creds);
		httpHeaders.add("Content-Type", "application/json");
		httpHeaders.add("Accept", "*/*");
		setHeaders(httpHeaders);	
	}

	/**
	 * Update the specific JSESSIONID - header from Webservices after a successful call
	 * @param value JSESSIONID value
	 */
	private void updateJSessionIDHeader(final String value){
		if(value!=null && !value.isBlank()){
			// Keeps only the part before the first ';', e.g. "JSESSIONID=ab12; Path=/" becomes
			// "JSESSIONID=ab12". Null or blank values leave the headers unchanged.
			int separator = value.indexOf(";");
			String sub = separator >= 0 ? value.substring(0, separator) : value;
			headers.remove("Set-Cookie");
			headers.remove("Cookie");
			// Any previous Cookie is removed first, so exactly one is sent.
			headers.add("Cookie", sub);
		}
	}
	
	/**
	 * Update the HTTP headers with received var values like the JSESSIONID
	 * @param receivedHeaders The received headers from web services
	 */
	public void refreshHeaders(HttpHeaders receivedHeaders){
		// Only the first Set-Cookie value is used. createHeaders must already have run, since the
		// cookie is written into those headers.
		List<String> result = receivedHeaders.get("Set-Cookie");
		if(result!=null){
			updateJSessionIDHeader(result.get(0));
		}
	}

	/**
	 * Return the HTTP headers that were previously created and set
	 * @return HTTP headers
	 */
	public HttpHeaders getHeaders() {
		return headers;		
	}

	/**
	 * Create client Request Factory for Spring Rest client
	 * @return ClientHttpRequestFactory
	 */
	public ClientHttpRequestFactory getClientHttpRequestFactory() {
		
		//Careful: the parameters of HttpComponentsClientHttpRequestFactory.setXyz take milliseconds as argument
		final int timeoutClientHttpRequestFactory = getTimeout() * 1000;

		// A new client is built per call, so it picks up whatever sslContext holds at that moment
		// (null: the default context).
		HttpClient httpClient = HttpClientBuilder.create()
								.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
										.setTlsSocketStrategy(ClientTlsStrategyBuilder.create().setSslContext(sslContext).buildClassic())
										.setDefaultConnectionConfig(ConnectionConfig.custom()
												.setConnectTimeout(Timeout.ofMilliseconds(timeoutClientHttpRequestFactory)).build())
										.build())
								.build();

		HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
		
		clientHttpRequestFactory.setReadTimeout(timeoutClientHttpRequestFactory);
		clientHttpRequestFactory.setConnectionRequestTimeout(timeoutClientHttpRequestFactory);
		
		return clientHttpRequestFactory;
	}

    /**
     * Loads all Certificate-files contained in the folder "absrest_certificates" into
	 * a KeyStore-instance.
     */
    public void loadCertificatesFromDisk() {  
		// For any other protocol, sslContext is left as it is.
		if ("HTTPS".equalsIgnoreCase(property.urlProtocol)) {
			File[] certificateFiles = (new File("absrest_certificates")).listFiles();
			// listFiles returns null when the folder is missing or not a directory; that is
			// treated as empty and ends in the error below.
			if (certificateFiles == null) {
				certificateFiles = new File[0];
			}
            List<Certificate> certificates = new ArrayList<>();
            
            //Load all certificate-files into an array
            for (File file : certificateFiles) {
            	//Only load those files that are considered to be certificate-files
                if (!file.isDirectory() && isCertificateFile(file.getName())) { 
                    // A failing file is logged and skipped; the rest still load.
                    try { 
                        Certificate certificate = CertificateFactory.getInstance("X.509")
                                .generateCertificate(new FileInputStream(file));
                    
                        certificates.add(certificate);
                    } catch (CertificateException | FileNotFoundException ce){
                        logger.error(ce);
                    }
                }
            
			}
            //always check for the case of no certificate found!
            if (certificates.isEmpty()) {
                // In this case sslContext is not replaced.
                logger.error("HTTPS is enabled for ABSRestServices but no certificate was successfully loaded!");
            } else {
                //store certificates into a KeyStore instance
                storeCertificatesInTrustManager(certificates);
                printInformationAboutLoadedCertificates(certificates);
            }
        }
    }
    
    /**
     * Print basic information about the loaded Certificates to the LOG-Messages.
     * The following information is printed: version of the Certificate, issuer, serial number of main Certificate,
     * signature algorithm, public key algorithm, valid from and until dates of this Certificate.
     * @param certificates A list of Certificates to print information about
     */
    private void printInformationAboutLoadedCertificates(List<Certificate> certificates) {
    	//Formatter for certificate validity
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");
    	
    	int i = 0;
       	logger.info("Successfully loaded " + certificates.size() + " certificate(s):");
    	for (Certificate cert: certificates) {
    		// The cast holds because the "X.509" factory produces X509Certificate instances.
    		X509Certificate xCert = (X509Certificate)cert;
    		//print version information
    		logger.info("Certificate #" + ++i + " Version: V" + xCert.getVersion());
    		//print issuer information
    		logger.info("" + xCert.getIssuerX500Principal());
    		//print serial number information
    		logger.info("Serial number: " + xCert.getSerialNumber().toString(16));
    		//print signature algorithm information
    		logger.info("Signature algorithm: " + xCert.getSigAlgName());

    		// For key types other than RSA and DSA this stays 0, and the algorithm line is
    		// skipped.
    		int keySize = 0;
    		PublicKey publicKey = xCert.getPublicKey();
    		if (publicKey instanceof RSAPublicKey) {
    			keySize = ((RSAPublicKey) publicKey).getModulus().bitLength();
    		} 
    		else if (publicKey instanceof DSAPublicKey) {
    			keySize = ((DSAPublicKey)publicKey).getY().bitLength();
    		}
    		
    		if (keySize > 0) {
    			//The public key algorithm is only written when the key size is known
    			logger.info("Public key algorithm: " + xCert.getPublicKey().getAlgorithm() + "[" + keySize + "]");
    		}
    		logger.info("Valid from " + dateFormatter.format(xCert.getNotBefore()) 
    				+ " until " + dateFormatter.format(xCert.getNotAfter()));
    		logger.info("---");
 		}
    }

    /**
     * Load the Certificates in the given list into a KeyStore instance and create a SSLContext-instance for the RestClient
     * from the KeyStore instance
     */
    private void storeCertificatesInTrustManager(List<Certificate> certificates) {
        try {
            //Store certificates in an KeyStore-instance
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore; entries cannot be added before load.
            keyStore.load(null, null);
            int i = 0;
            for (Certificate cert : certificates) {
                // Aliases run LocalPrintServer0, LocalPrintServer1 and so on, so no certificate
                // overwrites another.
                keyStore.setCertificateEntry("LocalPrintServer" + i++, cert);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext securedContext = SSLContext.getInstance("TLS");
            // Only these certificates are trusted, not the default JVM trust store; no client keys
            // are supplied.
            securedContext.init(null, trustManagerFactory.getTrustManagers(), null);
            setSslContext(securedContext);

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | KeyManagementException | IOException ex) {
        	// On failure, sslContext keeps its previous value.
        	logger.error("ERROR occurred during certificate import process: ", ex);
        }
    }
    
    /**
     * Check if a given file is considered to be a certificate-file based on the suffix.
     * @param fileName The name of the file to check
     * @return TRUE if the given file is considered to be a certificate-file, FALSE if not
     */
    private boolean isCertificateFile(String fileName) {
        // The suffix check is case-sensitive.
        return fileName.endsWith(".cer") || fileName.endsWith("crt");
    }
    
	/**
	* @return the sslContext
	*/
	public SSLContext getSslContext() {
		return sslContext;
	}

	/**
	* @param sslContext the sslContext to set
	*/
	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}


	public String getUser() {
		return user;
	}


	public void setUser(String user) {
		this.user = user;
	}


	public String getPass() {
		return pass;
	}


	public void setPass(String pass) {
		this.pass = pass;
	}


	public int getTimeout() {
		return timeout;
	}


	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}
}
