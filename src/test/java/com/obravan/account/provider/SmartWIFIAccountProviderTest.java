/*
 * Checks the activation report that the SmartWIFIAccountProvider sends on launch, against a local
 * HTTPS server that records every request line. A successful report sets "active" in the
 * smart_wifi_ocpc preferences, and later launches then send nothing more. Without a CLIENT_ID
 * nothing is sent. An empty one is refused, so the flag stays false and every launch sends again.
 * The last test turns on the report collector and waits for the permission and ad-load reports to
 * arrive at the same server.
 */
package com.obravan.account.provider;

import com.obravan.AppTestCase;
import com.obravan.config.ConfigManager;
import com.obravan.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the stand-in server; surefire points the OCPC host at this machine and trusts the
 * server's certificate.
 */
public class SmartWIFIAccountProviderTest extends AppTestCase {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Serves TLS with the keystore from target/standin on the standard HTTPS port, so requests
        // to the configured host need no port.
        server = new StandInServer("target/standin/server.p12", 443);
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the port for the next test's server.
        server.stop();
    }

    private boolean isActive() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("smart_wifi_ocpc", 0).getBoolean("active", false);
    }

    private List<String> ocpcRequests() {
        List<String> requests = server.getRequests();
        // Keeps only activation request lines, which drops report posts and other traffic from the
        // counts.
        requests.removeIf(r -> !r.startsWith("GET /api/v1/cp"));
        return requests;
    }

    @Test
    public void activationIsReportedOnceAndThenRemembered() throws Exception {
        launch();
        await(this::isActive);
        assertTrue(isActive());
        List<String> requests = ocpcRequests();
        assertEquals(1, requests.size());
        // The mac value must be 32 uppercase hex characters, idfa and imei must be empty, and
        // clientid must be the shipped 10001.
        assertTrue(requests.get(0), requests.get(0).matches("GET /api/v1/cp\\?idfa=&imei=&mac=[0-9A-F]{32}&clientid=10001&event_type=1 "));

        launch();
        // There is nothing to await on a launch that should send nothing, so a fixed pause gives
        // any request time to go out before the count is checked.
        Thread.sleep(300);
        assertEquals(1, ocpcRequests().size());
        assertTrue(ShadowLog.getLogsForTag("ENJOY_GAME").stream().anyMatch(l -> l.msg.equals("SmartWifi Actived.")));
    }

    @Test
    public void missingOrRefusedClientIdLeavesItInactive() throws Exception {
        // Edits the loaded config in place, and the next launch reads the edited entry.
        plugin("SmartWIFIAccountProvider").getJSONObject("CONFIG").remove("CLIENT_ID");
        launch();
        Thread.sleep(300);
        assertEquals(0, ocpcRequests().size());

        // An empty client id is refused by the server, so every start sends again.
        plugin("SmartWIFIAccountProvider").getJSONObject("CONFIG").put("CLIENT_ID", "");
        launch();
        await(() -> ocpcRequests().size() == 1);
        launch();
        await(() -> ocpcRequests().size() == 2);
        assertEquals(2, ocpcRequests().size());
        assertFalse(isActive());
    }

    @Test
    public void permissionStepAndAdEventReportsReachTheCollector() throws Exception {
        // Points reports at the local server, so both report posts are recorded among its
        // requests.
        ConfigManager.getConfig().put("REPORT_URL", "https://localhost/report");
        launch();
        // The first post must be a type 3 report whose data is [1]; the second a type 1 report
        // naming provider 11 with id 887382965.
        BooleanSupplier both = () -> server.getRequests().stream().anyMatch(r -> r.contains("\"type\":3") && r.contains("\"data\":[1]"))
                && server.getRequests().stream().anyMatch(r -> r.contains("\"type\":1") && r.contains("\"data\":[1,3,11,\"887382965\"]"));
        await(both);
        assertTrue(server.getRequests().toString(), both.getAsBoolean());
    }
}
