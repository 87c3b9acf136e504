/*
 * Decides whether a downloaded apk may replace the installed app, returning a readable reason or
 * null. check reads the archive's package info with signing certificates. It needs the same
 * package name, a version code equal to the signed one and above the installed one, and matching
 * signers. With several signers on either side the signer sets must be equal; otherwise the
 * installed signer must appear in the apk's certificate history, which allows a rotated key. An
 * optional cert_sha256 must then match the apk's newest signer.
 */
package com.rt.rancore.update.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Checks a downloaded apk's package, version and signer against the installed app. */
final class ApkCert {

  private ApkCert() {
  }

  /** Why this apk is unusable, or null when it passes. */
  static String check(Context context, String apkPath, long signedVersionCode, String signedCertSha) {
    PackageManager pm = context.getPackageManager();
    PackageInfo apk = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES);
    if (apk == null) {
      return "not a readable Android app file";
    }
    if (!context.getPackageName().equals(apk.packageName)) {
      return "package " + apk.packageName + " is not " + context.getPackageName();
    }
    // An exact match is required, so an apk other than the one version.json describes is refused
    // even if it is newer.
    if (apk.getLongVersionCode() != signedVersionCode) {
      return "versionCode " + apk.getLongVersionCode() + " is not the signed " + signedVersionCode;
    }
    PackageInfo installed;
    try {
      installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    } catch (PackageManager.NameNotFoundException e) {
      return "installed app not found";
    }
    // Strictly newer: an apk with the same version as the installed app is refused.
    if (apk.getLongVersionCode() <= installed.getLongVersionCode()) {
      return "versionCode " + apk.getLongVersionCode() + " is not newer than "
          + installed.getLongVersionCode();
    }
    Signature[] apkSigners = current(apk.signingInfo);
    Signature[] apkLineage = lineage(apk.signingInfo);
    Signature[] installedSigners = current(installed.signingInfo);
    if (apkSigners == null || apkSigners.length == 0) {
      // No signing info was read; fall back to the legacy signatures.
      PackageInfo legacy = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
      apkSigners = legacy == null ? null : legacy.signatures;
      apkLineage = apkSigners;
    }
    if (apkSigners == null || apkSigners.length == 0) {
      return "the new app file has no signature";
    }
    if (installedSigners == null || installedSigners.length == 0) {
      return "the installed app's certificate could not be read";
    }
    // Example: installed signer A and an apk with history [A, B] and current signer B is accepted
    // because the history holds A. With several signers, the sets must be equal, in any order.
    boolean trusted = installedSigners.length > 1 || apkSigners.length > 1
        ? set(installedSigners).equals(set(apkSigners))
        : set(apkLineage).contains(installedSigners[0].toCharsString());
    if (!trusted) {
      return "certificate " + sha(apkSigners[0]) + " is not the installed app's "
          + sha(installedSigners[0]);
    }
    // A null or empty cert_sha256 skips this step.
    if (signedCertSha != null && !signedCertSha.isEmpty()
        && !signedCertSha.equals(sha(apkSigners[apkSigners.length - 1]))) {
      // cert_sha256 is compared with the newest apk signer.
      return "certificate " + sha(apkSigners[apkSigners.length - 1])
          + " is not the cert_sha256 of version.json";
    }
    return null;
  }

  /** The SHA-256 of our own newest signing certificate, or "?". */
  static String mine(Context context) {
    // Uses the last current signer, the same one check compares with cert_sha256; a missing
    // package or no signers gives "?".
    try {
      PackageInfo self = context.getPackageManager().getPackageInfo(
          context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      Signature[] signers = current(self.signingInfo);
      if (signers != null && signers.length != 0) {
        return sha(signers[signers.length - 1]);
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return "?";
  }

  /**
   * With several signers, returns all the content signers; otherwise only the last entry of the
   * rotation history, or null if the history is empty.
   */
  private static Signature[] current(SigningInfo info) {
    if (info == null) {
      return null;
    }
    if (info.hasMultipleSigners()) {
      return info.getApkContentsSigners();
    }
    Signature[] lineage = info.getSigningCertificateHistory();
    return lineage == null || lineage.length == 0
        ? null : new Signature[] {lineage[lineage.length - 1]};
  }

  /**
   * For a single signer, returns the whole history, original certificate first, so check accepts
   * an installed certificate found anywhere in it.
   */
  private static Signature[] lineage(SigningInfo info) {
    if (info == null) {
      return null;
    }
    return info.hasMultipleSigners() ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
  }

  /**
   * Certificates compare by their hex char form; a null array gives an empty set.
   */
  private static Set<String> set(Signature[] signers) {
    Set<String> out = new HashSet<>();
    if (signers != null) {
      for (Signature s : signers) {
        out.add(s.toCharsString());
      }
    }
    return out;
  }

  /**
   * Lower-case hex SHA-256 of the certificate bytes, 64 characters.
   */
  static String sha(Signature s) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (Exception e) {
      // On failure, "?" plus the array hash keeps messages different for each certificate.
      return "?" + Arrays.hashCode(s.toByteArray());
    }
  }
}
