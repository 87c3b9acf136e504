/*
 * Sets up phones through Phone.set and checks DeviceCheck.run's ok flag and text. Vulkan below
 * 1.3, RAM below MIN_RAM and a 64-bit ABI list without arm64-v8a all fail. RAM from MIN_RAM up to
 * GOOD_RAM - 1 passes with a "4 GB of RAM" note, and GOOD_RAM or more passes with empty text.
 */
package com.rt.rancore.patch.android;

import static org.junit.Assert.*;

import com.rt.rancore.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {

    private static String check(int vulkan, long ram, boolean ok) {
        Phone.set(vulkan, ram, true, 64L << 30);
        DeviceCheck.Result r = DeviceCheck.run(RuntimeEnvironment.getApplication());
        assertEquals(r.text, ok, r.ok);
        return r.text;
    }

    @Test
    public void limits() {
        // v11 packs major 1, minor 1 the same way as VULKAN_1_3 (major << 22 | minor << 12). So
        // v13 + (1 << 12) is 1.4, which passes with empty text even at 0 bytes of RAM.
        int v13 = Phone.VULKAN_1_3, v11 = (1 << 22) | (1 << 12);
        assertTrue(check(v11, 8L << 30, false).contains("Vulkan 1.3"));
        assertTrue(check(v13, DeviceCheck.MIN_RAM - 1, false).contains("too little memory"));
        assertTrue(check(v13, DeviceCheck.MIN_RAM, true).contains("4 GB of RAM"));
        assertTrue(check(v13, DeviceCheck.GOOD_RAM - 1, true).contains("4 GB of RAM"));
        assertEquals("", check(v13, DeviceCheck.GOOD_RAM, true));
        assertEquals("", check(v13 + (1 << 12), 0, true));
        // This replaces the arm64-v8a list that Phone.set installed. Neither x86_64 nor arm64
        // matches it, so the check fails and names 64-bit ARM.
        ShadowBuild.setSupported64BitAbis(new String[] {"x86_64", "arm64"});
        DeviceCheck.Result r = DeviceCheck.run(RuntimeEnvironment.getApplication());
        assertFalse(r.ok);
        assertTrue(r.text.contains("64-bit ARM"));
    }
}
