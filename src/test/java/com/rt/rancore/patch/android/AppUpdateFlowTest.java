/*
 * Robolectric tests for the app-update step of PatchActivity: a signed version.json offering an
 * APK as versionCode 2, a resumable download, signer checks, and PackageInstaller results
 * delivered back to the activity as ACTION_STATUS intents. Each test also publishes a one-file
 * game release, so leaving the update step leads on to the game-file screen. PackageManager
 * shadows supply the installed app's signature and what the downloaded archive reports.
 */
package com.rt.rancore.patch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.rt.rancore.patch.MiniJson;
import com.rt.rancore.patch.Patcher;
import com.rt.rancore.stubs.Publisher;
import com.rt.rancore.update.android.AppUpdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateFlowTest extends ActivityRun {

    /**
     * Text the tests take as a sign that the update step was left.
     */
    private static final String FIRST = "The game files must be downloaded once.";
    /**
     * Filled with seeded random bytes in offer().
     */
    private byte[] apk = new byte[300_000];
    private File versionJson;

    /** A release to patch, and version.json offering apk as versionCode 2 ( fields added ). */
    private void offer(Object... more) throws Exception {
        put(new File(game, "a.pak"), "a");
        publish(1, null, null);
        new Random(7).nextBytes(apk);
        Map<String, Object> signed = new HashMap<>(Map.of("package", "com.rt.rancore", "versionCode", 2L, "versionName", "1.1"));
        // more holds key and value pairs at even and odd positions, which add to or replace fields
        // of the signed part.
        for (int i = 0; i < more.length; i += 2) signed.put((String) more[i], more[i + 1]);
        versionJson = new File(web, "android/version.json");
        // appRelease writes the APK and the signed version.json describing it.
        Publisher.appRelease(put(new File(web, "android/rancore-2.apk"), apk), versionJson, signed);
    }

    /**
     * A SigningInfo whose single signature is the UTF-8 bytes of cert.
     */
    private static SigningInfo signer(String cert) {
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[] {new Signature(cert.getBytes(StandardCharsets.UTF_8))});
        return si;
    }

    /** The installed app is signed by "cert A"; the downloaded apk ( versionCode 2 ) by apkCert. */
    private File signedBy(String apkCert) throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo self = pm.getPackageInfo(app.getPackageName(), 0);
        self.signingInfo = signer("cert A");
        shadowOf(pm).installPackage(self);
        PackageInfo got = new PackageInfo();
        got.packageName = app.getPackageName();
        got.setLongVersionCode(2);
        got.signingInfo = signer(apkCert);
        // The finished APK is expected under app-update/<sha256 of the apk>.apk in the files dir,
        // the path the archive info is registered for; its .part sibling holds a partial download.
        File done = files("app-update/" + Patcher.sha256(new File(web, "android/rancore-2.apk")) + ".apk");
        shadowOf(pm).setPackageArchiveInfo(done.getPath(), got);
        return done;
    }

    /**
     * Delivers an installer result as a new intent to the running activity.
     */
    private void installerSays(int status) throws Exception {
        ctl.newIntent(new Intent(app, PatchActivity.class).setAction(AppUpdater.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        idle();
    }

    @Test
    public void offerWithLaterThenRequiredWithout() throws Exception {
        offer();
        launch(null);
        await("UPDATE AVAILABLE");
        click("Later");
        // After Later, the flow goes on to the game files.
        await(FIRST);

        // min_required 2 makes the offer required: Update is shown and Later is not.
        offer("min_required", 2L);
        launch(null);
        await("UPDATE REQUIRED");
        assertNotNull(button("Update"));
        assertNull(button("Later"));
    }

    @Test
    public void updateResumesChecksAndInstalls() throws Exception {
        offer();
        File done = signedBy("cert A");
        // 100,000 bytes already downloaded; the assertion below expects a range request from that
        // offset.
        put(new File(done.getPath() + ".part"), Arrays.copyOf(apk, 100_000));
        launch(null);
        await("UPDATE AVAILABLE");
        click("Update");
        await("INSTALLING THE UPDATE");
        assertTrue(site.requests.toString(), site.requests.contains("GET /android/rancore-2.apk bytes=100000-"));
        // The install hand-off shows up as a started activity whose action is ACTION_STATUS.
        assertEquals(AppUpdater.ACTION_STATUS, started().getAction());

        installerSays(PackageInstaller.STATUS_FAILURE_ABORTED);
        await("UPDATE NOT INSTALLED");
        click("Install again");
        assertEquals(AppUpdater.ACTION_STATUS, started().getAction());
        installerSays(PackageInstaller.STATUS_FAILURE);
        await("UPDATE NOT INSTALLED");
        // With the saved APK deleted, Install again still reaches the installing screen.
        done.delete();
        click("Install again");
        await("INSTALLING THE UPDATE");
        assertEquals(AppUpdater.ACTION_STATUS, started().getAction());
        installerSays(PackageInstaller.STATUS_SUCCESS);
        await("UPDATED");
    }

    @Test
    public void goOnRightAfterStopWaitsForTheStoppedDownload() throws Exception {
        offer();
        File done = signedBy("cert A");
        put(new File(done.getPath() + ".part"), Arrays.copyOf(apk, 100_000));
        launch(null);
        await("UPDATE AVAILABLE");
        // The latch keeps the ranged download unfinished while Stop and then Go on are pressed,
        // and is released only afterwards.
        site.hold = new CountDownLatch(1);
        click("Update");
        while (!site.requests.contains("GET /android/rancore-2.apk bytes=100000-")) idle();
        click("Stop");
        click("Go on");
        site.hold.countDown();
        await("INSTALLING THE UPDATE");
        assertEquals(AppUpdater.ACTION_STATUS, started().getAction());
    }

    /** The installer asks the user to confirm; returns what the app started for it, if anything. */
    private Intent confirmAsked(Intent confirm) throws Exception {
        ctl.newIntent(new Intent(app, PatchActivity.class).setAction(AppUpdater.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        idle();
        // Null when the app started nothing for the confirm request.
        return shadowOf(ctl.get()).getNextStartedActivity();
    }

    @Test
    public void confirmStartedOnlyOutsideThisApp() throws Exception {
        offer();
        launch(null);
        await("UPDATE AVAILABLE");
        // A confirm intent aimed at a class inside this app is not started; one addressed to the
        // system package installer is.
        assertNull(confirmAsked(new Intent().setClassName(app, "android.app.NativeActivity")));
        Intent got = confirmAsked(new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller"));
        assertEquals("com.android.packageinstaller", got.getPackage());
    }

    @Test
    public void otherSignerRefusedForgedInfoIgnored() throws Exception {
        offer();
        // The archive signed by "cert B" differs from the installed "cert A", so the update is
        // refused and the downloaded file removed.
        File done = signedBy("cert B");
        launch(null);
        await("UPDATE AVAILABLE");
        click("Update");
        await("UPDATE REFUSED");
        assertFalse(done.exists());

        Map<String, Object> top = MiniJson.parseObject(read(versionJson));
        // The signed part is base64 JSON; raising its versionCode without signing again is
        // expected to make the offer ignored, with no Update button.
        String signed = new String(Base64.getDecoder().decode((String) top.get("signed")), StandardCharsets.UTF_8);
        top.put("signed", Base64.getEncoder().encodeToString(signed.replace("\"versionCode\":2", "\"versionCode\":3")
                .getBytes(StandardCharsets.UTF_8)));
        put(versionJson, MiniJson.write(top));
        launch(null);
        await(FIRST);
        assertNull(button("Update"));
    }
}
