/*
 * Stand-in for the phone the app runs on, under Robolectric: its ABI, Vulkan version, RAM, network
 * and free space, set through Robolectric's shadows and the two phone shadows of this folder.
 */
package com.rt.rancore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Phone {

    public static final String VULKAN = "android.hardware.vulkan.version";
    /** Vulkan 1.3.0 as Android reports it. */
    public static final int VULKAN_1_3 = (1 << 22) | (3 << 12);

    private Phone() {
    }

    /** arm64-v8a, Vulkan 1.3, 8 GB of RAM, Wi-Fi, 64 GB free. */
    public static void standard() {
        set(VULKAN_1_3, 8L << 30, true, 64L << 30);
    }

    /** vulkan 0 = none; wifi false = mobile data ( metered ). */
    public static void set(int vulkan, long ramBytes, boolean wifi, long freeBytes) {
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        ShadowPhonePackageManager.FEATURES.clear();
        if (vulkan > 0) ShadowPhonePackageManager.FEATURES.put(VULKAN, vulkan);
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = ramBytes;
        mi.availMem = ramBytes / 2;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        ShadowPhoneStorage.free = freeBytes;
    }
}
