/*
 * Parses and checks a signed update descriptor, then exposes its fields as an immutable record.
 * verify is the entry point: it reads the outer JSON envelope and checks the algorithm tag and the
 * optional key id against the given EC key. It then verifies an ECDSA signature over the base64
 * payload, parses that payload and validates its kind, package, number types, apk hash, size and
 * url before the private constructor copies the fields. The caller passes the last accepted seq,
 * so a descriptor with a lower seq is refused. decide then compares an installed version code with
 * the checked fields.
 */
package com.rt.rancore.update;

import com.rt.rancore.patch.MiniJson;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A version.json that has passed every check: signature, key, package, apk shape and bounds. */
public final class VersionInfo {

  /**
   * Upper bound for apk.size, 1 GiB (1024 × 1024 × 1024 = 1,073,741,824 bytes); verify refuses
   * larger sizes and sizes of zero or below.
   */
  public static final long MAX_APK = 1024L * 1024 * 1024;

  public enum Need {NONE, OPTIONAL, REQUIRED}

  public final String packageName;
  public final long versionCode;
  public final String versionName;
  /**
   * 0 when the payload has no min_required, so decide can then return REQUIRED only for a negative
   * installed code.
   */
  public final long minRequired;
  public final String apkUrl;
  public final String apkSha256;
  public final long apkSize;
  /**
   * Lower-case hex with colons removed, so "AB:CD…" becomes "abcd…"; null when cert_sha256 is
   * absent or not a string.
   */
  public final String certSha256;
  public final String published;
  public final long seq;
  public final List<String> changelog;

  /**
   * Reads a payload that verify has already type-checked, so the package and apk casts succeed
   * here; num turns any non-Long value into 0.
   */
  private VersionInfo(Map<String, Object> signed, String apkUrl) {
    packageName = (String) signed.get("package");
    versionCode = num(signed.get("versionCode"));
    // Falls back to the decimal version code, so versionCode 42 with no versionName gives "42".
    versionName = signed.get("versionName") instanceof String
        ? (String) signed.get("versionName") : String.valueOf(versionCode);
    minRequired = signed.containsKey("min_required") ? num(signed.get("min_required")) : 0;
    @SuppressWarnings("unchecked") Map<String, Object> apk =
        (Map<String, Object>) signed.get("apk");
    this.apkUrl = apkUrl;
    // verify accepts hex digits in either case; the value is stored lower case.
    apkSha256 = ((String) apk.get("sha256")).toLowerCase();
    apkSize = num(apk.get("size"));
    certSha256 = signed.get("cert_sha256") instanceof String
        ? ((String) signed.get("cert_sha256")).toLowerCase().replace(":", "") : null;
    published = signed.get("published") instanceof String ? (String) signed.get("published") : "";
    seq = signed.containsKey("seq") ? num(signed.get("seq")) : 0;
    List<String> changes = new ArrayList<>();
    Object value = signed.get("changelog");
    // changelog may be one string or a list; non-string list entries are dropped, and any other
    // type gives an empty list.
    if (value instanceof String) {
      changes.add((String) value);
    } else if (value instanceof List<?>) {
      for (Object change : (List<?>) value) {
        if (change instanceof String) {
          changes.add((String) change);
        }
      }
    }
    changelog = Collections.unmodifiableList(changes);
  }

  /**
   * Example with versionCode 10 and minRequired 8: installed 7 gives REQUIRED, installed 9 gives
   * OPTIONAL, installed 10 or above gives NONE.
   */
  public Need decide(long installed) {
    if (installed < minRequired && versionCode > installed) {
      return Need.REQUIRED;
    }
    if (versionCode > installed) {
      return Need.OPTIONAL;
    }
    return Need.NONE;
  }

  /** The built-in key; a build with a broken key throws instead of appearing to work. */
  public static PublicKey publicKey(String b64) throws UpdateException {
    // Trims surrounding whitespace, decodes the base64 as an X.509 SubjectPublicKeyInfo and builds
    // an EC key; any decode or key error becomes a SIGNATURE error.
    try {
      return KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(Base64.getDecoder().decode(b64.trim())));
    } catch (Exception e) {
      throw new UpdateException(UpdateException.Kind.SIGNATURE,
          "This app build has a broken update key. Please install the app again from example-games.example.", e);
    }
  }

  /**
   * Hex of the first 8 bytes of the SHA-256 of the encoded key, 16 lower-case characters; verify
   * compares it with the envelope's optional "key" field.
   */
  public static String keyId(PublicKey key) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        hex.append(String.format("%02x", hash[i] & 0xff));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Verifies the signature and the signed fields and returns the checked info. */
  public static VersionInfo verify(byte[] rawJson, PublicKey key, URI baseUrl, String ourPackage,
      long lastSeq, boolean allowLocalSchemes) throws UpdateException {
    Map<String, Object> top;
    try {
      // The envelope holds alg, signed (the base64 payload), sig (the base64 signature) and an
      // optional key id.
      top = MiniJson.parseObject(new String(rawJson, StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      throw new UpdateException(UpdateException.Kind.FORMAT, "The update information could not be read.", e);
    }
    // Only ES256 is accepted; a missing or non-string signed or sig field fails here, before any
    // decoding.
    if (!"ES256".equals(top.get("alg")) || !(top.get("signed") instanceof String)
        || !(top.get("sig") instanceof String)) {
      throw new UpdateException(UpdateException.Kind.SIGNATURE, "The update information is not signed.");
    }
    // The key id is optional, but when present it must match the given key, and it is checked
    // before the signature.
    if (top.get("key") instanceof String && !keyId(key).equals(top.get("key"))) {
      throw new UpdateException(UpdateException.Kind.SIGNATURE,
          "The update information is signed with an unknown key.");
    }
    byte[] signedBytes;
    byte[] sig;
    try {
      signedBytes = Base64.getDecoder().decode((String) top.get("signed"));
      sig = Base64.getDecoder().decode((String) top.get("sig"));
    } catch (IllegalArgumentException e) {
      throw new UpdateException(UpdateException.Kind.SIGNATURE, "The update information is damaged.", e);
    }
    boolean good;
    // Any provider exception, such as a signature that is not valid DER, counts as a bad signature
    // instead of propagating.
    try {
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      verifier.update(signedBytes);
      good = verifier.verify(sig);
    } catch (Exception e) {
      good = false;
    }
    if (!good) {
      throw new UpdateException(UpdateException.Kind.SIGNATURE,
          "The update information has a wrong signature and was ignored.");
    }

    Map<String, Object> signed;
    try {
      // Fields are read only from the exact bytes that were verified, not from the outer envelope.
      signed = MiniJson.parseObject(new String(signedBytes, StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      throw new UpdateException(UpdateException.Kind.FORMAT, "The update information could not be read.", e);
    }
    if (!"ran-android-app".equals(signed.get("kind"))) {
      throw bad("kind");
    }
    if (!(signed.get("package") instanceof String)
        || !signed.get("package").equals(ourPackage)) {
      throw bad("package " + signed.get("package") + " is not this app");
    }
    // Only Long values pass here, and versionCode must be at least 1.
    if (!(signed.get("versionCode") instanceof Long) || (Long) signed.get("versionCode") <= 0) {
      throw bad("versionCode");
    }
    // min_required and seq are optional, but when present they must be Long, so num cannot quietly
    // turn a bad value into 0.
    if (signed.containsKey("min_required") && !(signed.get("min_required") instanceof Long)) {
      throw bad("min_required");
    }
    if (signed.containsKey("seq") && !(signed.get("seq") instanceof Long)) {
      throw bad("seq");
    }
    if (!(signed.get("apk") instanceof Map<?, ?>)) {
      throw bad("apk");
    }
    @SuppressWarnings("unchecked") Map<String, Object> apk = (Map<String, Object>) signed.get("apk");
    if (!(apk.get("url") instanceof String) || !(apk.get("sha256") instanceof String)
        || !(apk.get("size") instanceof Long)) {
      throw bad("apk fields");
    }
    // Exactly 64 hex digits, the length of a SHA-256 digest.
    if (!((String) apk.get("sha256")).matches("[0-9a-fA-F]{64}")) {
      throw bad("sha256");
    }
    long apkSize = (Long) apk.get("size");
    if (apkSize <= 0 || apkSize > MAX_APK) {
      throw bad("size");
    }
    String apkUrl = checkApkUrl((String) apk.get("url"), baseUrl, allowLocalSchemes);
    VersionInfo info = new VersionInfo(signed, apkUrl);
    // Checked after construction, where an absent min_required has already become 0.
    if (info.minRequired > info.versionCode) {
      throw bad("min_required above versionCode");
    }
    // An equal seq passes: with lastSeq 5, seq 5 and 6 are accepted and seq 4 is refused.
    if (info.seq < lastSeq) {
      throw new UpdateException(UpdateException.Kind.FORMAT,
          "The update information is older than one already seen and was ignored.");
    }
    return info;
  }

  /** The apk url must be on the same host and port as version.json, https unless local http is allowed. */
  static String checkApkUrl(String apkUrl, URI baseUrl, boolean allowLocalSchemes)
      throws UpdateException {
    URI url;
    try {
      url = baseUrl.resolve(apkUrl).normalize();
    } catch (IllegalArgumentException e) {
      throw bad("apk url");
    }
    // Hosts compare without case, and ports compare as getPort values, so no port (-1) differs
    // from an explicit 443.
    String host = baseUrl.getHost();
    String urlHost = url.getHost();
    if (urlHost == null || host == null || !urlHost.equalsIgnoreCase(host)
        || url.getPort() != baseUrl.getPort()) {
      throw bad("apk url not on " + host);
    }
    // User info, a query or a fragment in the apk url are each refused.
    if (url.getUserInfo() != null || url.getRawQuery() != null || url.getRawFragment() != null) {
      throw bad("apk url form");
    }
    // If the base is http and the apk is https, this test fails, and the local test below also
    // fails because it needs both urls to be http.
    if ("https".equals(url.getScheme()) && "https".equals(baseUrl.getScheme())) {
      return url.toString();
    }
    // These host names compare exactly, so "LOCALHOST" is not local here even though the host test
    // above ignores case.
    boolean local = "127.0.0.1".equals(urlHost) || "10.0.2.2".equals(urlHost)
        || "localhost".equals(urlHost);
    if (allowLocalSchemes && local && "http".equals(url.getScheme())
        && "http".equals(baseUrl.getScheme())) {
      return url.toString();
    }
    throw bad("apk url must be https");
  }

  private static long num(Object value) {
    return value instanceof Long ? (Long) value : 0;
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw bad(...) and the compiler
   * sees that the branch ends.
   */
  private static UpdateException bad(String detail) {
    return new UpdateException(UpdateException.Kind.FORMAT,
        "The update information was refused ( " + detail + " ).");
  }
}
