package com.huawei.ahdp.impl.wi.bs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.huawei.ahdp.impl.wi.UserLoginInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the portal rests on: the server list JSON the page reads and writes, the links it opens. */
@RunWith(RobolectricTestRunner.class)
public class PortalRulesTest {
    private static JSONArray servers(ServerListManager list) throws Exception {
        return new JSONObject(list.getServerList()).getJSONArray("serversList");
    }

    @Test
    public void serverListJson() throws Exception {
        // the portal screen is the manager's context (the list also names the APNs)
        ServerListManager list = new ServerListManager(Robolectric.buildActivity(Activity.class).setup().get());
        // On an empty table the manager returns null, not an empty list.
        assertNull(list.getServerList());

        // an entry without an id is added (only the first entry of the list counts)
        assertTrue(list.setServerList("{\"serversList\":[{\"serverName\":\"a\",\"serverUrl\":\"https://a\","
                + "\"userName\":\"u\",\"password\":\"\"},{\"serverName\":\"x\",\"serverUrl\":\"https://x\"}]}"));
        assertEquals(1, servers(list).length());
        // The manager assigns the id; the entry sent had none.
        String id = servers(list).getJSONObject(0).getString("serverId");

        // an entry with an id changes that server
        assertTrue(list.setServerList("{\"serversList\":[{\"serverId\":" + id + ",\"serverName\":\"b\","
                + "\"serverUrl\":\"https://b\",\"userName\":\"v\",\"password\":\"cHc=\",\"autoLogin\":1,\"ignoreCert\":1}]}"));
        JSONObject b = servers(list).getJSONObject(0);
        assertEquals(1, servers(list).length());
        assertEquals("b", b.getString("serverName"));
        assertEquals("https://b", b.getString("serverUrl"));
        assertEquals(1, b.getInt("autoLogin"));
        assertEquals(1, b.getInt("ignoreCert"));
        UserLoginInfo info = list.getLoginInfoById(id);
        assertEquals("v", info.userName);
        // The Base64 password "cHc=" is stored and read back as "pw".
        assertEquals("pw", info.password);

        // an entry without an address, or text that is not JSON, changes nothing
        assertFalse(list.setServerList("{\"serversList\":[{\"serverName\":\"c\"}]}"));
        // Text that is not JSON is refused without throwing.
        assertFalse(list.deleteServer("{serverId"));
        assertEquals(1, servers(list).length());
    }

    @Test
    public void browserLinksOpenThePortalOnlyForTheSessionHost() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hwcloud://localhost/useGw=0&loginTicket=T"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(WIActivity.class.getName(), pm.resolveActivity(link, 0).activityInfo.name);
        // Only the localhost host matches the filter; any other host resolves to no activity.
        assertNull(pm.resolveActivity(link.setData(Uri.parse("hwcloud://example.com/useGw=0")), 0));
    }
}
