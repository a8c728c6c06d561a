package com.synenia.castscreen.screenshare.utils.preference;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {
    private final List<String> events = new ArrayList<>();
    private final IPreferenceCallback callback = new IPreferenceCallback() {
        @Override public void onDeviceNameChange() { events.add("name"); }
        @Override public void onScreenCodeChange() { events.add("code"); }
        @Override public void onAirPlaySupplierChanged() { events.add("supplier"); }
        @Override public void onWirelessPhotographChange() { events.add("photo"); }
        @Override public void onWirelessTalkChange() { events.add("talk"); }
        @Override public void onMirrorSplitTypeChange() { events.add("split"); }
    };
    private PreferenceUtils prefs;

    @Before
    public void setUp() {
        prefs = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.addPreferenceChangeListener(callback);
        prefs.addPreferenceChangeListener(callback); // registered once only
    }

    @After
    public void tearDown() {
        // The PreferenceUtils instance outlives the test, so the listener must be removed.
        prefs.removePreferenceChangeListener(callback);
    }

    @Test
    public void nameCodeSwitchAndSupplierReachListeners() {
        // Five calls give five events. Both switch writes notify as a code change, even though one
        // of them may keep the stored value.
        prefs.setDeviceName("Room TV");
        prefs.setScreenCode("123456");
        prefs.setScreenCodeSwitch(true);
        prefs.setScreenCodeSwitch(false);
        prefs.setAirPlaySupplier("xindawn");

        assertEquals(asList("name", "code", "code", "code", "supplier"), events);
        // Once a name is stored, a null context is enough to read it.
        assertEquals("Room TV", prefs.getDeviceName(null));
        assertEquals("123456", prefs.getScreenCode());
        assertEquals("xindawn", prefs.getAirPlaySupplier());
    }

    @Test
    public void wirelessSettersNotifyOnlyOnRealChange() {
        // The current values are read first, so the same-value writes below are true no-ops
        // whatever earlier tests stored.
        boolean photo = prefs.getWirelessPhotograph();
        boolean talk = prefs.getWirelessTalk();
        boolean split = prefs.getMirrorSplitType();
        prefs.setWirelessPhotograph(photo);
        prefs.setWirelessTalk(talk);
        prefs.setMirrorSplitType(split);
        // Writing an unchanged value must notify nobody.
        assertTrue(events.isEmpty());

        prefs.setWirelessPhotograph(!photo);
        prefs.setWirelessTalk(!talk);
        prefs.setMirrorSplitType(!split);
        assertEquals(asList("photo", "talk", "split"), events);
        assertEquals(!photo, prefs.getWirelessPhotograph());
    }
}
