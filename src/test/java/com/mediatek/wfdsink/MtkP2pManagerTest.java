/*
 * Tests for the supplicant wrapper MtkP2pManager, run against ShadowMtkSupplicantService. The
 * shadow logs each call as "name(args)" in calls and returns canned text set with reply. Tests
 * check that the manager parses replies such as "listen_channel=6" into numbers, that its
 * arguments reach the supplicant in order, and that calls name the group's interface once one has
 * formed and an empty string before that. Each test starts from a fresh manager singleton and a
 * reset shadow. With the service unavailable, every call returns null, 0, false or "" and nothing
 * is logged.
 */
package com.mediatek.wfdsink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import vendor.mediatek.hardware.wifi.supplicant.V1_0.ShadowMtkSupplicantService;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a library: the app's Application is not needed
public class MtkP2pManagerTest {
    private ShadowMtkSupplicantService.P2pIface supplicant;

    @Before
    public void setUp() throws Exception {
        // MtkP2pManager is a process-wide singleton; each test starts from a fresh one.
        java.lang.reflect.Field instance = MtkP2pManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMtkSupplicantService.reset();
        // Taken after reset, so the replies and call log used below belong to this test alone.
        supplicant = ShadowMtkSupplicantService.service();
    }

    private MtkP2pManager manager() {
        return MtkP2pManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void wpsChannelsPassphraseNameAndPskReachSupplicant() {
        // Replies are keyed by the supplicant method name, and each must be set before the manager
        // calls that method.
        supplicant.reply("getWpsPinConnect", "12345670");
        supplicant.reply("getWpsPinConnected", "pin=87654325");
        supplicant.reply("getP2pListenChannel", "listen_channel=6\nfreq=2437");
        supplicant.reply("getSupportOperationChannel", "36 40 149");
        MtkP2pManager p2p = manager();

        assertEquals("12345670", p2p.getWpsPinConnect());
        assertEquals("87654325", p2p.getWpsPinConnected());
        // The reply "listen_channel=6\nfreq=2437" yields 6: only the listen_channel value is
        // returned.
        assertEquals(6, p2p.getP2pListenChannel());
        p2p.setOperationChannel(149);
        assertEquals("36 40 149", p2p.getSupportOperationChannel());
        p2p.setPassphrase("secret-1");
        p2p.setPassphraseEx(3, "secret-2");
        p2p.setNetWorkName(3, "DIRECT-tv");
        p2p.setP2pPerStaPsk(true);
        p2p.removePerStation("02:11:22:33:44:55");

        // No group has formed, so setPassphrase passes an empty interface. setPassphraseEx reaches
        // the supplicant as setPassphrasenetid.
        assertEquals(Arrays.asList("getWpsPinConnect()", "getWpsPinConnected()", "getP2pListenChannel()",
                "setOperationChannel(149)", "getSupportOperationChannel()", "setPassphrase(, secret-1)",
                "setPassphrasenetid(3, secret-2)", "setNetWorkName(3, DIRECT-tv)", "setP2pPerStaPsk(true)",
                "removePerStation(02:11:22:33:44:55)"), supplicant.calls);
    }

    @Test
    public void aclEntriesAreAddedRemovedListedAndCleared() {
        MtkP2pManager p2p = manager();
        p2p.setEnableACL(true);
        p2p.addACL("02:00:00:00:00:01");
        p2p.addACL("02:00:00:00:00:02");
        p2p.removeACL("02:00:00:00:00:01");
        // Of the two entries added, only the one not removed remains. After clearACL the list is
        // "" and not null, which differs from the no-service case.
        assertEquals("02:00:00:00:00:02", p2p.getACL());
        p2p.clearACL();
        assertEquals("", p2p.getACL());
        assertEquals("setEnableACL(true)", supplicant.calls.get(0));
    }

    @Test
    public void tdlsTypeFrequencyConnectAndDisconnectReachSupplicant() {
        supplicant.reply("getTdlsStatus", "tdls=connected");
        supplicant.reply("getP2pType", "p2p_type=2");
        supplicant.reply("getP2pFreq", "mode=go\nfreq=5745");
        supplicant.reply("connect", "13572468");
        MtkP2pManager p2p = manager();

        p2p.setTdlsEnabled(true);
        p2p.startTdlsScan("02:11:22:33:44:55");
        assertEquals("tdls=connected", p2p.getTdlsStatus());
        // "p2p_type=2" parses to 2, and "mode=go\nfreq=5745" to 5745.
        assertEquals(2, p2p.getP2pType());
        assertEquals(5745, p2p.getP2pFreq());
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = "02:11:22:33:44:55";
        config.wps.setup = WpsInfo.DISPLAY;
        config.groupOwnerIntent = 7;
        assertEquals("13572468", p2p.p2pConnect(config, 1, true, 4));
        assertTrue(p2p.disConnentP2p("02:11:22:33:44:55"));

        // The WPS setup and group-owner intent 7 from the config reach connect as it is logged
        // here, with an empty field and false in between.
        assertTrue(supplicant.calls.contains("connect(02:11:22:33:44:55, 1, , false, true, 7, 4)"));
        assertTrue(supplicant.calls.contains("disConnentP2p(, 02:11:22:33:44:55)"));
    }

    @Test
    public void callsAfterAGroupFormedUseItsInterface() {
        MtkP2pManager p2p = manager();
        // This first call logs "getP2pFreq()" with no interface and, as the comment says, binds
        // the channel the group info is attached to below.
        p2p.getP2pFreq(); // binds the P2P channel; no group yet
        WifiP2pGroup group = new WifiP2pGroup();
        ReflectionHelpers.callInstanceMethod(group, "setInterface", ClassParameter.from(String.class, "p2p-wlan0-1"));
        WifiP2pManager wifiP2p = (WifiP2pManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_P2P_SERVICE);
        // The group is set on the manager's own private mChannel, so the manager's next group
        // query sees interface "p2p-wlan0-1".
        shadowOf(wifiP2p).setGroupInfo(ReflectionHelpers.getField(p2p, "mChannel"), group);

        p2p.setPassphrase("secret");
        p2p.getP2pType();
        p2p.getP2pFreq();
        p2p.disConnentP2p("02:11:22:33:44:55");

        assertEquals(Arrays.asList("getP2pFreq()", "setPassphrase(p2p-wlan0-1, secret)", "getP2pType(p2p-wlan0-1)",
                "getP2pFreq(p2p-wlan0-1)", "disConnentP2p(p2p-wlan0-1, 02:11:22:33:44:55)"), supplicant.calls);
    }

    @Test
    public void supplicantEventReachesRegisteredCallback() throws Exception {
        manager().registerCallback();

        assertTrue(supplicant.callback instanceof MtkSupplicantP2pIfaceCallback);
        // The callback is called directly. The test passes as long as handling this event does not
        // throw.
        supplicant.callback.onEvent("WPS-FAIL msg=8 config_error=6");
    }

    @Test
    public void withoutServiceEveryCallFailsSoft() {
        // This must happen before manager() so the new singleton sees no service. The results then
        // read null, 0, false and "".
        ShadowMtkSupplicantService.setAvailable(false);
        MtkP2pManager p2p = manager();

        p2p.registerCallback();
        p2p.setPassphrase("secret");
        p2p.addACL("02:00:00:00:00:01");
        assertNull(p2p.getACL());
        assertNull(p2p.getWpsPinConnect());
        assertEquals(0, p2p.getP2pListenChannel());
        assertFalse(p2p.disConnentP2p("02:11:22:33:44:55"));
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = "02:11:22:33:44:55";
        assertEquals("", p2p.p2pConnect(config, 0, false, 0));
        assertTrue(supplicant.calls.isEmpty());
    }
}
