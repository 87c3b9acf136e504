/*
 * Holds one game-usage focus request and one separate test request for the platform audio manager,
 * and turns system callbacks into static fields that other code polls. start must run first: it
 * fetches the audio manager, registers the noisy-output receiver once on the application context
 * and builds the main request; until then request, abandon, test, mode and outputs return -1.
 * Focus changes bump sFocusSeq and noisy broadcasts bump sNoisySeq, so a poller sees every event
 * by comparing counters even when the focus value itself repeats.
 */
package com.rt.rancore;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

// Audio focus: request, abandon, test; watch for audio becoming noisy; read output kinds.
public final class RtAudioFocus {

	private static AudioManager audioManager;
	private static AudioFocusRequest req;
	private static AudioFocusRequest testReq;
	private static boolean bReceiver;

	/**
	 * Stays -99 until request() has run; after that it holds the last result code of
	 * requestAudioFocus.
	 */
	public static volatile int sRequest  = -99;
	public static volatile int sFocus    = 0;
	public static volatile int sFocusSeq = 0;
	public static volatile int sNoisySeq = 0;
	public static volatile int sTestFocus = 0;

	private static final AudioManager.OnAudioFocusChangeListener focusListener
		= new AudioManager.OnAudioFocusChangeListener() {
		// Records the raw focus change code and bumps the counter, so a loss followed by a regain
		// to the same code still reads as new events.
		@Override public void onAudioFocusChange(int type) {
			sFocus = type;
			sFocusSeq++;
		}
	};

	private static final AudioManager.OnAudioFocusChangeListener testFocusListener
		= new AudioManager.OnAudioFocusChangeListener() {
		@Override public void onAudioFocusChange(int type) {
			sTestFocus = type;
		}
	};

	/**
	 * Counts only the becoming-noisy broadcast, which the system sends when output is about to
	 * leave headphones; other actions are ignored.
	 */
	private static final BroadcastReceiver NOISY = new BroadcastReceiver() {
		@Override public void onReceive(Context ctx, Intent intent) {
			if (intent != null
				&& AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
				sNoisySeq++;
		}
	};

	private static AudioAttributes attributes(int usage) {
		return new AudioAttributes.Builder()
			.setUsage(usage)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();
	}

	public static synchronized int start(Activity act) {
		audioManager = (AudioManager) act.getSystemService(Activity.AUDIO_SERVICE);
		if (audioManager == null) return -1;
		// bReceiver keeps a second start() from registering the same receiver again; the
		// application context ties the registration to the app rather than to this activity.
		if (!bReceiver) {
			act.getApplicationContext().registerReceiver(NOISY,
				new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			bReceiver = true;
		}
		// The request is built once and reused, so abandon() releases the same request object that
		// request() asked with.
		if (req == null) {
			req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(attributes(AudioAttributes.USAGE_GAME))
				.setWillPauseWhenDucked(false)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
		}
		return 0;
	}

	public static int request() {
		synchronized (RtAudioFocus.class) {
			if (audioManager == null || req == null) return -1;
			sRequest = audioManager.requestAudioFocus(req);
			// A grant returned here is not also delivered to the listener, so the granted state
			// and its counter bump are written by hand.
			if (sRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				sFocus = AudioManager.AUDIOFOCUS_GAIN;
				sFocusSeq++;
			}
			return sRequest;
		}
	}

	public static int abandon() {
		synchronized (RtAudioFocus.class) {
			if (audioManager == null || req == null) return -1;
			return audioManager.abandonAudioFocusRequest(req);
		}
	}

	public static int mode() {
		return audioManager != null ? audioManager.getMode() : -1;
	}

	/**
	 * Ors one bit per output family: 1 for wired, 2 for Bluetooth, 4 for a USB headset; other
	 * devices add nothing. Example: wired headphones plus an A2DP speaker give 1 | 2 = 3, and a
	 * phone with only its built-in speaker gives 0.
	 */
	public static int outputs() {
		if (audioManager == null) return -1;
		int mask = 0;
		for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			switch (d.getType()) {
			case AudioDeviceInfo.TYPE_WIRED_HEADSET:
			case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
				mask |= 1; break;
			case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
			case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
			case AudioDeviceInfo.TYPE_BLE_HEADSET:
			case AudioDeviceInfo.TYPE_BLE_SPEAKER:
				mask |= 2; break;
			case AudioDeviceInfo.TYPE_USB_HEADSET:
				mask |= 4; break;
			default: break;
			}
		}
		return mask;
	}

	/**
	 * Always drops the earlier test request first, so what <= 0 only releases it and returns 0. A
	 * what of 1 asks for transient focus, 2 for transient duckable focus with notification usage,
	 * and 3 or more for full focus; all but 2 use media usage. Returns the request result code.
	 */
	public static synchronized int test(int what) {
		if (audioManager == null) return -1;
		if (testReq != null) {
			audioManager.abandonAudioFocusRequest(testReq);
			testReq = null;
		}
		if (what <= 0) return 0;
		int gain = (what == 1) ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
			: (what == 2) ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
			: AudioManager.AUDIOFOCUS_GAIN;
		int usage = (what == 2) ? AudioAttributes.USAGE_NOTIFICATION
			: AudioAttributes.USAGE_MEDIA;
		testReq = new AudioFocusRequest.Builder(gain)
			.setAudioAttributes(attributes(usage))
			.setOnAudioFocusChangeListener(testFocusListener)
			.build();
		return audioManager.requestAudioFocus(testReq);
	}
}
