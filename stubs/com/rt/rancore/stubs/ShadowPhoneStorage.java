/*
 * Stand-in for the phone's storage service ( a Robolectric shadow ): getUuidForPath and
 * getAllocatableBytes answer the free space the run set with Phone, where Robolectric throws or
 * answers 0.
 */
package com.rt.rancore.stubs;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowPhoneStorage extends ShadowStorageManager {

    static volatile long free = 64L << 30;

    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return free;
    }
}
