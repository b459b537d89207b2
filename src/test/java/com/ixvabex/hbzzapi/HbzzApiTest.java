package com.ixvabex.hbzzapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvabex.hbzzapi.HbzzApi.HttpMethod;
import hbzzserver.HbzzServer;
import java.util.HashMap;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs HbzzApi against the stand-in API server from stubs/, started on a free port. */
public class HbzzApiTest {
    private static HbzzServer server;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HbzzServer(0, "demo", "demo-key");
        address = "http://127.0.0.1:" + server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String call(String api, HttpMethod method, Map<String, String> params) throws Exception {
        return new String(HbzzApi.createInstance(address, "demo", "demo-key").GetApi(api, method, params), "utf-8");
    }

    private static void assertHeld(String body, String api, String method, String params) {
        assertTrue(body, body.startsWith("{\"success\":\"true\",\"api\":\"" + api + "\",\"method\":\"" + method + "\""));
        assertTrue(body, body.contains("\"params\":" + params + ","));
        assertTrue(body, body.contains("\"token\":\"held\",\"sig\":\"held\""));
        assertTrue(body, body.matches(".*\"traceid\":\"[0-9a-f]{16}\".*"));
    }

    @Test
    public void getSendsTheSortedSignedQueryWithTokenAndTrace() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "2");
        params.put("Keyword", "a b&c=d \u00e9");
        params.put("id", "7");
        String body = call("/api/doc/list", HttpMethod.GET, params);
        assertHeld(body, "/api/doc/list", "GET", "{\"Keyword\":\"a b&c=d \u00e9\",\"id\":\"7\",\"page\":\"2\"}");
        assertTrue(body, body.contains("\"user\":false"));
    }

    @Test
    public void postSendsTheSortedSignedFormWithTokenAndTrace() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("title", "a b&c=d \u00e9");
        params.put("Docid", "42");
        params.put("a", "1");
        String body = call("/api/doc/save", HttpMethod.POST, params);
        assertHeld(body, "/api/doc/save", "POST", "{\"Docid\":\"42\",\"a\":\"1\",\"title\":\"a b&c=d \u00e9\"}");
    }

    @Test
    public void theLastCreateInstanceWinsAndARefusedTokenComesBackAsItCame() throws Exception {
        HbzzApi refused = HbzzApi.createInstance(address, "demo", "wrong-key");
        String body = new String(refused.GetApi("/api/doc/list", HttpMethod.POST, new HashMap<String, String>()), "utf-8");
        assertEquals("{\"success\":\"false\",\"message\":\"unknown userid or wrong apikey\"}", body);

        assertSame(refused, HbzzApi.createInstance(address, "demo", "demo-key"));
        // No parameters at all are signed as "{}", and the empty map is not written to.
        Map<String, String> none = new HashMap<String, String>();
        for (int i = 0; i < 2; i++) {
            body = new String(refused.GetApi("/api/doc/list", HttpMethod.GET, none), "utf-8");
            assertHeld(body, "/api/doc/list", "GET", "{}");
        }
    }

    @Test
    public void isuserBecomesTheUserHeaderAndIsNeitherSentNorSigned() throws Exception {
        for (HttpMethod method : HttpMethod.values()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("b", "2");
            params.put("a", "1");
            params.put("__isuser", "1");
            String body = call("/api/me", method, params);
            assertHeld(body, "/api/me", method.name(), "{\"a\":\"1\",\"b\":\"2\"}");
            assertTrue(body, body.contains("\"user\":true"));
            assertFalse(body, body.contains("__isuser"));
        }
    }

    @Test
    public void anErrorStatusComesBackAsItsBody() throws Exception {
        // The stand-in answers 404 for a path outside /api/.
        for (HttpMethod method : HttpMethod.values()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("a", "1");
            String body = call("/doc/list", method, params);
            assertEquals("{\"success\":\"false\",\"message\":\"no such api\"}", body);
        }
    }
}
