/*
 * Checks the receiver for the app's own package being replaced. The broadcast does nothing unless
 * the pending-install flag file exists under app-update in the files folder. With the flag, it
 * starts PatchActivity in a new task, posts one notification and deletes the flag.
 */
package com.rt.rancore.update.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.rt.rancore.patch.android.PatchActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRestartReceiverTest {

    @Test
    public void relaunchesOnlyAfterAPendingInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        replaced(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(nm).size());

        File flag = new File(app.getFilesDir(), "app-update/pending-install");
        flag.getParentFile().mkdirs();
        assertTrue(flag.createNewFile());
        replaced(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PatchActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a context that is not an Activity, such as a broadcast
        // receiver, requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, shadowOf(nm).size());
        assertFalse(flag.exists());
    }

    private static void replaced(Application app) {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Running the main looper until idle delivers the broadcast before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
