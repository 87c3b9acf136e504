package com.rt.rancore.update.android;

/**
 * The updater's build-time settings for this machine: the stand-in site and its test key.
 */
public final class UpdateFlags {

  /**
   * Apk urls in this file must resolve to the same host and port.
   */
  public static final String VERSION_URL = "https://127.0.0.1:8443/android/version.json";

  /** Allows plain http to 10.0.2.2, 127.0.0.1 or localhost, with the same host rule. */
  public static final boolean ALLOW_LOCAL_HTTP = false;

  /**
   * Base64 X.509 EC public key; VersionInfo.publicKey throws if it does not parse.
   */
  public static final String PUBKEY_B64 =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY8evVapMXsPXOf/opwhC0jK/AlTo5Lld2JqCNzgNFRYpiPfnkd3iBJW4drVNNIgaGg1l6lpg+nKaimZnISivbg==";

  private UpdateFlags() {
  }
}
