/*
 * STAND-IN for the application server, which can't be had here. It serves, on the JDK's HTTP server
 * (HTTPS when a keystore is given), the calls that the Local Print Server makes:
 *   POST /authentication/authenticate               login: a fresh Bearer token, the user's id and language id, or 401
 *   PUT  /<context>/rest/v1/printing/Test           Basic-auth credential check: 200 with a JSESSIONID cookie, or 401
 *   GET  /printing/getFormPrintConfigurations       the printer of a workstation's dialog and report, as a DTOList
 *   POST /printing/get...PDF                        a sticker PDF, rendered with PDFBox from the request's own fields
 * Users, context and form print configurations come from a data file (stubs/appserver-data.json). Tokens live in
 * memory: a restart forgets them, and any printing call without a valid one gets 401.
 * Start: mvn -q test-compile exec:java [-Dexec.args="PORT DATAFILE [KEYSTORE.p12 PASSWORD]"]
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class ApplicationServerStub {

    private static final JsonMapper JSON = JsonMapper.shared();
    private static final Map<String, String> REPORT_TITLES = Map.of(
            "/printing/getBundleStickerPDF", "Unique Bundle Sticker",
            "/printing/getInfinityBundleStickerPDF", "Infinity Bundle Sticker",
            "/printing/getInfinityCustomerBundleStickerPDF", "Infinity Customer Bundle Sticker");

    private final JsonNode data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private ApplicationServerStub(HttpServer server, Path dataFile) throws IOException {
        this.server = server;
        this.data = JSON.readTree(Files.readAllBytes(dataFile));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/appserver-data.json");
        ApplicationServerStub stub = start(port, dataFile, args.length > 3 ? Path.of(args[2]) : null, args.length > 3 ? args[3] : null);
        System.out.println("Stand-in application server listening on port " + stub.port());
        Thread.currentThread().join();
    }

    /**
     * @param port 0 for any free port
     * @param keyStore a PKCS12 keystore to serve HTTPS with, or null for HTTP
     */
    public static ApplicationServerStub start(int port, Path dataFile, Path keyStore, String keyStorePassword) throws Exception {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (keyStore == null) {
            return new ApplicationServerStub(HttpServer.create(address, 0), dataFile);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, keyStorePassword.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        return new ApplicationServerStub(server, dataFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/authentication/authenticate")) {
                login(exchange);
            } else if (method.equals("PUT") && path.equals("/" + data.path("context").asString() + "/rest/v1/printing/Test")) {
                testCredentials(exchange);
            } else if (!hasValidToken(exchange)) {
                send(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/printing/getFormPrintConfigurations")) {
                formPrintConfigurations(exchange);
            } else if (method.equals("POST") && REPORT_TITLES.containsKey(path)) {
                send(exchange, 200, "application/pdf", renderSticker(REPORT_TITLES.get(path), JSON.readTree(exchange.getRequestBody())));
            } else {
                send(exchange, 404, "application/json", "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        JsonNode user = findUser(request.path("username").asString(), request.path("password").asString());
        if (user == null) {
            send(exchange, 401, "application/json", "{\"message\":\"Invalid credentials\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        Map<String, Object> answer = Map.of("authToken", token,
                "systemUser", Map.of("id", user.path("id").asLong(), "language", Map.of("id", user.path("languageId").asLong())));
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
    }

    private void testCredentials(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = authorization != null && authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        if (credentials.length != 2 || findUser(credentials[0], credentials[1]) == null) {
            send(exchange, 401, "text/plain", "Invalid credentials".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/; HttpOnly");
        send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private void formPrintConfigurations(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (JsonNode configuration : data.path("formPrintConfigurations")) {
            if (configuration.path("wsCode").asString().equals(query.get("wsCode"))
                    && configuration.path("dialogCode").asString().equals(query.get("dialogCode"))
                    && configuration.path("reportName").asString().equals(query.get("reportName"))) {
                found.add(Map.of("printerName", configuration.path("printerName").asString()));
            }
        }
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(Map.of("listFormPrintConfiguration", found)));
    }

    private boolean hasValidToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
    }

    private JsonNode findUser(String username, String password) {
        for (JsonNode user : data.path("users")) {
            if (user.path("username").asString().equals(username) && user.path("password").asString().equals(password)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A sticker of 100 x 50 mm: the report's title, then each field of the request on a line.
     */
    private static byte[] renderSticker(String title, JsonNode fields) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(283, 142));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 12);
                content.newLineAtOffset(10, 122);
                content.showText(title);
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                for (Map.Entry<String, JsonNode> field : fields.properties()) {
                    content.newLineAtOffset(0, -13);
                    content.showText(field.getKey() + ": " + field.getValue().asString(""));
                }
                content.endText();
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            document.save(pdf);
            return pdf.toByteArray();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
