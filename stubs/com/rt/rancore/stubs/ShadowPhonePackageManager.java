/*
 * Stand-in for the phone's feature list ( a Robolectric shadow ): hasSystemFeature(name, version)
 * answers from what the run set with Phone, where Robolectric alone always answers false.
 */
package com.rt.rancore.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPhonePackageManager extends ShadowApplicationPackageManager {

    /** Feature name -> the version the phone reports. */
    static final Map<String, Integer> FEATURES = new ConcurrentHashMap<>();

    @Implementation
    protected boolean hasSystemFeature(String name, int version) {
        Integer have = FEATURES.get(name);
        return have != null && have >= version;
    }
}
