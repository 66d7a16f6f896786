/*
 * End-to-end test of the module: it starts an echoing LLM server and a host injector with
 * EAssistModule on free ports, then drives the REST server over HTTP and raw sockets. All tests
 * share the one host set up in startModule and torn down in stopModule; PER_CLASS lifecycle lets
 * these be instance methods. serverFollowsLifeCycleAndPortChanges builds a second host of its own.
 * Settings reach HostModule through system properties, so createHost sets them before building
 * each injector.
 */
package com.lanlafen.n6platform.eassist;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.markit.n6platform.server.N6Server;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.IntegerConfig;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;
import com.lanlafen.n6platform.eassist.rest.EAssistRestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import llm.LlmStubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EAssistModuleTest {
    /**
     * A three-part, dot-separated token that the chat tests expect the SSO check to accept.
     */
    private static final String TOKEN = "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1c2VyIn0.c2ln";

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Kept so unreachableLlmAnswersJsonError can restart the LLM server on the same port, matching
     * the URL the host already holds.
     */
    private int llmPort;
    private HttpServer llm;
    private int port;
    private LifeCycleManager lifeCycleManager;

    /**
     * Filled only by injectMembers in serverFollowsLifeCycleAndPortChanges; null in every other
     * test.
     */
    @Inject
    @ModuleProperty("Eassist.rest.port")
    private IntegerConfig restPort;

    @BeforeAll
    void startModule() throws Exception {
        // The LLM server comes first, because createHost puts its port into Eassist.llm.url.
        llmPort = freePort();
        llm = LlmStubServer.start(llmPort);
        port = freePort();
        lifeCycleManager = createHost(port).getInstance(LifeCycleManager.class);
        lifeCycleManager.start();
        // awaitGet retries refused connections, so tests begin only once the port serves the UI
        // page.
        awaitGet(port);
    }

    @AfterAll
    void stopModule() {
        lifeCycleManager.shutdown();
        llm.stop(0);
    }

    @Test
    void servesUiFileWithExcelServerHeaders() throws Exception {
        HttpResponse<String> response = get(port);
        assertEquals(200, response.statusCode());
        // The REST server must add these Server and X-Frame-Options values to the served UI page.
        assertEquals("IHSMExcelServer/1.0.0", response.headers().firstValue("Server").orElseThrow());
        assertEquals("DENY", response.headers().firstValue("X-Frame-Options").orElseThrow());
        assertTrue(response.body().contains("<title>eAssist"));
    }

    @Test
    void refusedHostGetsNoFile() throws Exception {
        // A raw socket is used because HttpClient does not let a caller set the Host header. Each
        // of these hosts differs from eassist.local in Eassist.url and must get a 500 status line.
        for (String host : new String[]{"evil.example", "www.assistance.example", "eassist.example"}) {
            assertTrue(rawStatusLine(port, "GET /index.html HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").contains(" 500 "), host);
        }
    }

    @Test
    void chatRepliesFromLlm() throws Exception {
        // LlmStubServer echoes the message with a prefix, so the reply must contain it and the
        // body must hold only the reply field.
        HttpResponse<String> response = chat("Bearer " + TOKEN, "{\"message\": \"Sum A1:A3\"}");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().matches("\\{\"reply\":\".*Sum A1:A3.*\"}"), response.body());
    }

    @Test
    void blankMessageIsBadRequest() throws Exception {
        // A whitespace-only message counts as blank, so validation answers 400.
        assertEquals(400, chat("Bearer " + TOKEN, "{\"message\": \" \"}").statusCode());
    }

    @Test
    void unreachableLlmAnswersJsonError() throws Exception {
        // Stopping the LLM makes the outgoing post fail to connect. The finally block restarts it
        // on llmPort so tests run later still reach it.
        llm.stop(0);
        try {
            HttpResponse<String> response = chat("Bearer " + TOKEN, "{\"message\": \"hello\"}");
            assertEquals(500, response.statusCode());
            assertTrue(response.body().startsWith("{\"error\":"), response.body());
        } finally {
            llm = LlmStubServer.start(llmPort);
        }
    }

    @Test
    void missingOrRefusedTokenIsUnauthorized() throws Exception {
        // No header leaves the token null; "not-a-token" is refused by the SSO check.
        assertEquals(401, chat(null, "{\"message\": \"hello\"}").statusCode());
        assertEquals(401, chat("Bearer not-a-token", "{\"message\": \"hello\"}").statusCode());
    }

    @Test
    void serverFollowsLifeCycleAndPortChanges() throws Exception {
        // A second host on its own port, separate from the one built in startModule.
        int firstPort = freePort();
        Injector injector = createHost(firstPort);
        // Fills restPort from this injector, whose provider makes that IntegerConfig a singleton.
        injector.injectMembers(this);
        LifeCycleManager manager = injector.getInstance(LifeCycleManager.class);
        // Starting the server directly, outside LifeCycleManager, must leave the port closed.
        injector.getInstance(EAssistRestServer.class).start();
        assertRefused(firstPort);

        // Only the manager's start opens the port.
        manager.start();
        assertEquals(200, awaitGet(firstPort).statusCode());

        int secondPort = freePort();
        // Setting the port fires the config's listeners; the server must then answer on the new
        // port and release the old one.
        restPort.set(secondPort);
        assertEquals(200, awaitGet(secondPort).statusCode());
        assertRefused(firstPort);
        // An HTTP/1.0 request with no Host header is still served, unlike the foreign hosts in
        // refusedHostGetsNoFile.
        assertTrue(rawStatusLine(secondPort, "GET /index.html HTTP/1.0\r\n\r\n").contains(" 200 "));

        // After shutdown nothing listens on the current port.
        manager.shutdown();
        assertRefused(secondPort);
    }

    /**
     * The properties must be set before the injector exists because HostModule's providers read
     * them when bindings are provisioned. These JVM-wide properties are overwritten by each call.
     */
    private Injector createHost(int restPort) {
        System.setProperty("Eassist.rest.port", String.valueOf(restPort));
        System.setProperty("Eassist.url", "http://eassist.local:8443");
        System.setProperty("Eassist.llm.url", "http://localhost:" + llmPort + "/v1/chat/completions");
        return Guice.createInjector(new N6Server.HostModule(), new EAssistModule());
    }

    private HttpRequest.Builder request(int port, String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    private HttpResponse<String> get(int port) throws Exception {
        return http.send(request(port, "/index.html").build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Retries only refused connections, sleeping 100 ms between tries. Attempts 0 to 100 give 101
     * tries, about 10 s, before the last ConnectException is thrown; other errors pass straight
     * through.
     */
    private HttpResponse<String> awaitGet(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return get(port);
            } catch (ConnectException exception) {
                if (attempt == 100) {
                    throw exception;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void assertRefused(int port) {
        // A connect that succeeds is closed at once and fails the assertion, since no
        // ConnectException was thrown.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }

    private HttpResponse<String> chat(String authorization, String json) throws Exception {
        HttpRequest.Builder builder = request(port, "/chat").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends the bytes exactly as written and returns only the first response line, such as
     * "HTTP/1.1 200 OK". Callers search that line for the status code with spaces around it.
     */
    private static String rawStatusLine(int port, String request) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    /**
     * Port 0 lets the operating system pick a free port; the socket is closed so the caller can
     * bind that number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
