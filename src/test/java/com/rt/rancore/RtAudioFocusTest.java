/*
 * A single Robolectric test drives RtAudioFocus on a fresh activity with a shadowed AudioManager.
 * It covers the focus request and its answer, a noisy broadcast, the count of output devices, and
 * test-mode focus with its release. Each check compares the static fields against values saved
 * just before, because those fields live on across activities and tests.
 */
package com.rt.rancore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RtAudioFocusTest {

    /**
     * This builds an output device that has only a type set, which is enough for outputs() to
     * count it.
     */
    static AudioDeviceInfo dev(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

    @Test public void focusNoisyOutputsAndTest() {
        // RtAudioFocus keeps bReceiver in a static field, so the test resets it through reflection
        // before start runs on this new activity.
        ReflectionHelpers.setStaticField(RtAudioFocus.class, "bReceiver", false);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAudioManager am = shadowOf((AudioManager) a.getSystemService(Activity.AUDIO_SERVICE));
        assertEquals(0, RtAudioFocus.start(a));
        // The counters are saved first because their absolute values depend on earlier runs in the
        // same JVM. Only the +1 steps are checked.
        int seq = RtAudioFocus.sFocusSeq, noisy = RtAudioFocus.sNoisySeq;
        // The shadow will answer the next focus request with granted, and request() returns that
        // answer.
        am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, RtAudioFocus.request());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, RtAudioFocus.sFocus);
        assertEquals(seq + 1, RtAudioFocus.sFocusSeq);
        a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast reaches its receiver only once the main looper runs, so sNoisySeq is
        // checked after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(noisy + 1, RtAudioFocus.sNoisySeq);
        am.setOutputDevices(List.of(dev(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
            dev(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), dev(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertEquals(3, RtAudioFocus.outputs());
        RtAudioFocus.test(2);
        // test(2) should leave its request with the shadow, asking for transient focus that allows
        // ducking.
        android.media.AudioFocusRequest t = am.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, t.getFocusGain());
        assertEquals(0, RtAudioFocus.test(0));
        // test(0) gives up focus with the same request object that test(2) made, checked by
        // identity.
        assertSame(t, am.getLastAbandonedAudioFocusRequest());
    }
}
