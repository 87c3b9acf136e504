package com.rt.rancore.update.android;

/**
 * The updater's build-time settings.
 */
public final class UpdateFlags {

  /**
   * Apk urls in this file must resolve to the same host and port.
   */
  public static final String VERSION_URL = "https://example-games.example/android/version.json";

  /** Allows plain http to 10.0.2.2, 127.0.0.1 or localhost, with the same host rule. */
  public static final boolean ALLOW_LOCAL_HTTP = false;

  /**
   * Base64 X.509 EC public key; VersionInfo.publicKey throws if it does not parse.
   */
  public static final String PUBKEY_B64 =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEGiVD3caXQVpCQkLJzC3/jaVXmwyd414QP2Nf9xIr8GM+XO0fxUERRbvXfNeBXXqWmAYOgfI6rl5CyScHZHDCCQ==";

  private UpdateFlags() {
  }
}
