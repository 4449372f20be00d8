/*
 * Integration tests that boot ExampleApplication on a random port and replace the SSO server with
 * a JDK HttpServer on a loopback port, whose URL is injected as sa-token.sso-client.server-url
 * before the context starts. Each test drives the host over real HTTP through call, then checks
 * status codes, redirects, JSON data or what the fake server recorded in serverSaw. The fake
 * server answers checkTicket and implicitLogin by fixed rules and a plain success for every other
 * /sso/ path. All tests share one Spring context, so changes to shared beans must be put back.
 */
package com.garralin.atlas.uis3.sso.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dev33.satoken.sign.SaSignUtil;

import com.garralin.atlas.uis3.sso.client.SaTokenConfigure;
import com.garralin.atlas.uis3.sso.client.SsoClientService;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 通过示例宿主应用测试各项功能；SSO 服务端由一个本机回环端口上的小型假服务端代替
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SsoClientTest {

    /**
     * Keyed by request path; holds the last query plus satoken header the fake server received, so
     * a later request to the same path overwrites it.
     */
    static final Map<String, String> serverSaw = new ConcurrentHashMap<>();

    /**
     * Static because it is set in the static property method and read by the tests.
     */
    static String serverUrl;

    @LocalServerPort
    int port;

    @Autowired
    SaTokenConfigure saTokenConfigure;

    @Autowired
    SsoClientService ssoClientService;

    @DynamicPropertySource
    static void fakeSsoServer(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port; the server must be running before the context is
        // built, which is when this method runs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sso/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A missing query or header adds the text null, e.g. a header-only implicitLogout
            // records "null" followed by the token, which is why that test checks endsWith.
            String query = exchange.getRequestURI().getQuery() + exchange.getRequestHeaders().getFirst("satoken");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            serverSaw.put(path, query);
            String answer = "{\"code\":200,\"msg\":\"ok\",\"data\":null}";
            if (path.equals("/sso/checkTicket")) {
                // Only a string containing ticket=good followed by & counts as valid, answering
                // alice with a 3600-second remainSessionTimeout; ticket=bad gets code 500.
                answer = query.contains("ticket=good&") ? "{\"code\":200,\"msg\":\"ok\",\"data\":\"alice\",\"remainSessionTimeout\":3600}"
                        : "{\"code\":500,\"msg\":\"无效ticket\",\"data\":null}";
            } else if (path.equals("/sso/implicitLogin")) {
                // Any username with password good succeeds and gets a fresh random token, so two
                // users hold distinct tokens; other passwords get code 500 and the message the
                // tests expect back.
                answer = body.contains("\"password\":\"good\"")
                        ? "{\"code\":200,\"msg\":\"ok\",\"data\":{\"satoken\":\"" + UUID.randomUUID() + "\",\"remainSessionTimeout\":3600}}"
                        : "{\"code\":500,\"msg\":\"用户名或密码错误\",\"data\":null}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // HTTP status is always 200; success or failure lives only in the JSON code field.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        registry.add("sa-token.sso-client.server-url", () -> serverUrl);
    }

    /**
     * Targets the host's own port under /uis; with a JSON body the request is a POST, otherwise a
     * GET. A new HttpClient does not follow redirects by default, so tests see each 302 and its
     * Location header.
     */
    HttpResponse<String> call(String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/uis" + path));
        if (token != null) {
            request.header("satoken", token);
        }
        if (json != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Turns $.data into text, so a number 1 becomes "1" and null data becomes "null".
     */
    String data(HttpResponse<String> response) {
        return String.valueOf((Object) JsonPath.read(response.body(), "$.data"));
    }

    /**
     * Logs in with the ticket the fake server accepts and returns the token found in data; an
     * empty appId still sends appId=.
     */
    String loginByTicket(String appId) throws Exception {
        return data(call("/sso/doLoginByTicket?ticket=good&appId=" + appId, null, null));
    }

    @Test
    void guardRedirectsOrAnswers401WithoutLoginAndLetsLoginPass() throws Exception {
        HttpResponse<String> response = call("/hello", null, null);
        assertEquals(302, response.statusCode());
        // The expected back parameter is the full /hello URL, URL-encoded.
        String back = URLEncoder.encode("http://localhost:" + port + "/uis/hello", StandardCharsets.UTF_8);
        assertTrue(response.headers().firstValue("Location").get().endsWith("/uis/sso/login?back=" + back));
        // deployModel is set by reflection to "1" to get a 401 instead of the redirect; the
        // finally block resets it to "2" because the bean is shared with the other tests.
        ReflectionTestUtils.setField(saTokenConfigure, "deployModel", "1");
        try {
            assertEquals(401, call("/hello", null, null).statusCode());
        } finally {
            ReflectionTestUtils.setField(saTokenConfigure, "deployModel", "2");
        }
        assertEquals("alice", data(call("/hello", loginByTicket(""), null)));
    }

    @Test
    void ssoLoginRedirectsToServerThenLogsInWithItsTicket() throws Exception {
        String location = call("/sso/login?back=http://localhost/done", null, null).headers().firstValue("Location").get();
        // The redirect parameter is the host's own login route, so the server's ticket comes back
        // there.
        assertTrue(location.startsWith(serverUrl + "/sso/auth?client=example&redirect=http://localhost:" + port + "/uis/sso/login"));
        HttpResponse<String> response = call("/sso/login?back=http://localhost/done&ticket=good", null, null);
        assertEquals("http://localhost/done", response.headers().firstValue("Location").get());
        // Cuts the token out of the first Set-Cookie header, e.g. satoken=abc; Path=/ gives abc.
        String token = response.headers().firstValue("Set-Cookie").get().replaceAll("satoken=([^;]*).*", "$1");
        assertEquals("alice", data(call("/sso/getLoginName", token, null)));
        // A ticket the fake server rejects ends in HTTP 500.
        assertEquals(500, call("/sso/login?ticket=bad", null, null).statusCode());
    }

    @Test
    void logoutSignsOutAtServerAndServerCallbackNeedsItsSign() throws Exception {
        String token = loginByTicket("");
        call("/sso/logout", token, null);
        // Logout must have told the fake server which user signed out.
        assertTrue(serverSaw.get("/sso/signout").contains("loginId=alice"));
        assertEquals("false", call("/sso/isLogin", token, null).body());

        loginByTicket("");
        // A mutable copy, because the sign helper adds its signing parameters to the map before
        // joining.
        Map<String, Object> params = new HashMap<>(Map.of("loginId", "alice", "client", "example"));
        // An unsigned logoutCall is refused and leaves alice logged in, as the name-based isLogin
        // check confirms; the signed call then ends her session.
        assertEquals(500, call("/sso/logoutCall?loginId=alice&client=example", null, null).statusCode());
        assertEquals("true", call("/sso/isLogin?username=alice", null, null).body());
        assertEquals(200, call("/sso/logoutCall?" + SaSignUtil.addSignParamsAndJoin(params), null, null).statusCode());
        assertEquals("false", call("/sso/isLogin?username=alice", null, null).body());
    }

    @Test
    void checkLoginAndIsLoginTellLoggedInFromNot() throws Exception {
        String token = loginByTicket("");
        assertEquals(200, call("/sso/checkLogin", token, null).statusCode());
        // Without a token, checkLogin answers 500 rather than redirecting.
        assertEquals(500, call("/sso/checkLogin", null, null).statusCode());
        assertEquals("true", call("/sso/isLogin", token, null).body());
        assertEquals("false", call("/sso/isLogin", null, null).body());
    }

    @Test
    void ticketLoginStoresAppIdAndSessionRoutesShowIt() throws Exception {
        String token = loginByTicket("app1");
        assertEquals("alice", JsonPath.read(call("/sso/getTokenInfo", token, null).body(), "$.data.loginId"));
        // The appId given at ticket login is kept in the token session's dataMap.
        assertEquals("app1", JsonPath.read(call("/sso/getTokenSession", token, null).body(), "$.data.dataMap.appId"));
        assertEquals("alice", data(call("/sso/getLoginName", token, null)));
        assertEquals(500, call("/sso/doLoginByTicket?ticket=bad", null, null).statusCode());
    }

    @Test
    void ssoAuthUrlPointsAtServerWithClientLoginUrl() throws Exception {
        // The back parameter is left empty, so the expected URL ends in back= after the client
        // login URL.
        assertEquals(serverUrl + "/sso/auth?client=example&redirect=http://h5/login?back=",
                data(call("/sso/getSsoAuthUrl?clientLoginUrl=http://h5/login", null, null)));
    }

    @Test
    void implicitLoginAndLogoutGoThroughServer() throws Exception {
        HttpResponse<String> refused = call("/sso/implicitLogin", null, "{\"username\":\"alice\",\"password\":\"x\"}");
        // The server's error message reaches the caller unchanged.
        assertEquals("用户名或密码错误", JsonPath.read(refused.body(), "$.msg"));
        String body = call("/sso/implicitLogin", null, "{\"username\":\"alice\",\"password\":\"good\",\"appId\":\"h5\"}").body();
        String token = JsonPath.read(body, "$.data.satoken");
        assertEquals("h5", JsonPath.read(call("/sso/getTokenSession", token, null).body(), "$.data.dataMap.appId"));
        call("/sso/implicitLogout", token, null);
        // The recorded string is query then header, so it ends with the token sent.
        assertTrue(serverSaw.get("/sso/implicitLogout").endsWith(token));
        assertEquals("false", call("/sso/isLogin", token, null).body());
    }

    @Test
    void tenantCallbacksReachHostService() throws Exception {
        String tenant = "{\"id\":\"t1\",\"name\":\"Tenant\"}";
        // Same tenant posted twice gives 1 then 0, and two deletes give 1 then 0, matching
        // TenantStore's return values.
        assertEquals("1", data(call("/addTenant", null, tenant)));
        assertEquals("0", data(call("/addTenant", null, tenant)));
        assertEquals("1", data(call("/deleteTenant?id=t1", null, null)));
        assertEquals("0", data(call("/deleteTenant?id=t1", null, null)));
    }

    @Test
    void ssoClientServiceReadsGivenTokenOrOwnSession() throws Exception {
        String token = loginByTicket("app2");
        // bob gets his own token because the fake server accepts any name with password good.
        String other = JsonPath.read(call("/sso/implicitLogin", null, "{\"username\":\"bob\",\"password\":\"good\"}").body(), "$.data.satoken");
        // The token parameter wins over the satoken header: with alice's header, bob's token
        // answers bob.
        assertEquals("bob", data(call("/hello?token=" + other, token, null)));
        // An empty token parameter falls back to the caller's own session, here alice.
        assertEquals("alice", data(call("/hello?token=", token, null)));
        // The service can also be called directly with a token, outside any request.
        assertEquals("alice", ssoClientService.getTokenInfo(token).loginId);
        assertEquals("app2", ssoClientService.getTokenSession(token).get("appId"));
    }
}
