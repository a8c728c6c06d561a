package com.mediatek.wfdsink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vendor.mediatek.hardware.wifi.supplicant.V1_0.ShadowMtkSupplicantService;

/**
 * Example caller of the MediaTek Wi-Fi P2P library, run under Robolectric against the supplicant
 * stand-in: mvn -o test -Dtest=MtkP2pExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MtkP2pExample {
    @Test
    public void run() {
        ShadowMtkSupplicantService.reset();
        ShadowMtkSupplicantService.P2pIface supplicant = ShadowMtkSupplicantService.service();
        // The device's supplicant side: the channel it listens on.
        supplicant.reply("getP2pListenChannel", "listen_channel=6");

        MtkP2pManager p2p = MtkP2pManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before the calls below so that supplicant events reach the manager.
        p2p.registerCallback();
        p2p.setPassphrase("synenia-1234");
        p2p.setP2pListen();
        // Parsed from the reply "listen_channel=6", so this prints 6.
        System.out.println("listen channel: " + p2p.getP2pListenChannel());
        p2p.addACL("02:11:22:33:44:55");
        System.out.println("ACL: " + p2p.getACL());
        // Every call the manager made to the supplicant, in order.
        System.out.println("supplicant received: " + supplicant.calls);
    }
}
