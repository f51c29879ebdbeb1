package obvatia;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The settings of config/application.properties that the services read.
 */
@Component
public class ApplicationProperties {

    // The application server: login, form print configurations and report PDFs
    @Value("${abs.url.protocol}")
    public String urlProtocol;
    @Value("${abs.appserver.hostname}")
    public String applicationServerHostname;
    @Value("${abs.appserver.rest.port}")
    public int applicationServerRestEndpointPort;

    // The web services that check the system user's credentials
    @Value("${abs.ws.hostname}")
    public String wsHostname;
    @Value("${abs.ws.port}")
    public int wsPort;
    @Value("${abs.ws.context}")
    public String deployedContext;

    /**
     * In seconds.
     */
    @Value("${abs.timeout}")
    public int timeout;
    @Value("${abs.localprintserver.code}")
    public String localPrintServerCode;

    @Value("${abs.sysuser:#{null}}")
    public String systemUser;
    @Value("${abs.sysuser.password:}")
    public String password;
    @Value("${abs.sysuser.encrypted.password:}")
    public String encryptedPassword;

    // HTTPS for the clients of this server
    @Value("${lps.ssl.enabled}")
    public boolean serverUsesSSL;
    @Value("${lps.ssl.port}")
    public int serverSSLPort;
    @Value("${lps.ssl.key-store-file}")
    public String serverKeystoreFile;
    @Value("${server.ssl.key-store-password:}")
    public String serverKeystorePassword;
    @Value("${lps.ssl.key-store-type}")
    public String serverKeystoreType;
    @Value("${lps.ssl.key-alias:}")
    public String serverKeystoreAlias;
}
