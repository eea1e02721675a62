/*
 * Shows that while pourmybear.server is set, a request to another host reaches the server with its
 * path and query kept, so a changed query gets 404. It also shows that with the property cleared
 * the server's own URL works, and that an unreachable server yields an empty string instead of an
 * exception.
 */
package com.rallarex.cibo.pourmybear;

import com.rallarex.cibo.pourmybear.util.ConnectToServer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConnectToServerTest extends AppTest {

    @Test
    public void theServerSettingKeepsPathAndQueryAndAnUnreachableServerGivesNothing() throws Exception {
        String merchant = "/stockapi/api/v1/categories/merchantData?merchant_id=2";
        assertEquals("200", new JSONObject(new ConnectToServer().performGetCall("https://stock.elsewhere.example" + merchant, null)).getString("status"));
        assertEquals("404", new JSONObject(new ConnectToServer().performGetCall("https://stock.elsewhere.example" + merchant + "9", null)).getString("status"));

        System.clearProperty("pourmybear.server");
        assertEquals("200", new JSONObject(new ConnectToServer().performGetCall(server.url() + merchant, null)).getString("status"));
        server.stop();
        assertEquals("", new ConnectToServer().performGetCall(server.url() + merchant, null));
    }
}
