/*
 * Checks app updates: url limits which HTTPS addresses may be fetched, decode verifies an
 * ECDSA-signed JSON envelope and turns its payload into an AppRelease, and verifyApk checks a
 * downloaded APK file against that release. The intended order is url for the manifest location,
 * decode of the fetched bytes, then verifyApk on the file fetched from the release's apkUrl. Every
 * failed check throws through require or error, so no partial result is returned. No state is kept
 * between calls; the pinned key, origin and certificate hash are constants.
 */
package app.altatra.updates

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.io.File
import java.net.URI
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

object UpdateTrust {
    const val ORIGIN = "https://downloads.example/updates/cyrink/"
    const val CERT = "dd884e4b5bad4424636a58bff2a7dac02c3fb436900c176f47053755c7a8ec4d"
    private const val KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOIwIU9QZ0nQiU9jtsML2LsMutzTJp5VorinwTf3vkq4UwSGRiqy1TEkO58ENAZ0JcwI5C/XxJcqjBlvDwPY6pw=="

    // Only plain HTTPS URLs on the update host with one of the known update paths are accepted.
    fun url(value: String): URL {
        val u = URI(value)
        // A port of -1 means the URI names none. The whole raw path must match, so percent-encoded
        // or dot segments are rejected, and "/updates/cyrink/releases/cyrink-42.apk" passes.
        require(u.scheme == "https" && u.host == "downloads.example" && (u.port == -1 || u.port == 443) &&
            u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null &&
            Regex("/updates/cyrink/(beta/latest\\.json|stable/latest\\.json|releases/cyrink-[0-9]+\\.apk)")
                .matches(u.rawPath))
        return u.toURL()
    }

    /**
     * The floor and sequenceFloor arguments let a caller refuse a release older than one already
     * accepted; now is in epoch seconds.
     */
    fun decode(raw: ByteArray, channel: String, current: Long, floor: Long = 0, sequenceFloor: Long = 0, now: Long = System.currentTimeMillis() / 1000): AppRelease {
        require(raw.size <= 65536 && channel in listOf("beta", "stable"))
        val envelope = JSONObject(raw.toString(Charsets.UTF_8))
        require(envelope.getString("keyId") == "cyrink-pilot-2026")
        val payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP)
        require(payload.size <= 32768)
        // The signature is checked over the exact decoded payload bytes before any of them are
        // parsed as JSON.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(
            Base64.decode(KEY, Base64.NO_WRAP)))
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(payload)
            verify(Base64.decode(envelope.getString("signature"), Base64.NO_WRAP))
        }
        require(verified)
        val json = JSONObject(payload.toString(Charsets.UTF_8))
        require(json.getInt("schema") == 1 && json.getString("package") == "app.altatra" && json.getString("channel") == channel)
        // JSONObject getters coerce values, so a string "5" would pass getLong; checking the
        // stored types first rejects such fields.
        require(listOf("schema", "versionCode", "sequence", "minSdk", "sizeBytes", "publishedAt", "expiresAt").all {
            val value = json.get(it); value is Int || value is Long
        })
        require(listOf("package", "channel", "versionName", "apkUrl", "sha256", "certificateSha256").all {
            json.get(it) is String
        })
        val code = json.getLong("versionCode")
        require(code > 0 && code >= floor)
        val sequence = json.getLong("sequence")
        require(sequence > 0 && sequence >= sequenceFloor)
        // Allow 5 minutes of clock skew and at most 31 days between publication and expiry.
        require(json.getLong("publishedAt") <= now + 300 && json.getLong("expiresAt") > now && json.getLong("expiresAt") > json.getLong("publishedAt") && json.getLong("expiresAt") - json.getLong("publishedAt") <= 31 * 86400L)
        // The device must run at least the manifest's minSdk, which itself may not be below 26.
        require(json.getInt("minSdk") in 26..Build.VERSION.SDK_INT)
        val name = json.getString("versionName")
        require(name.length in 1..64)
        val apkUrl = json.getString("apkUrl")
        url(apkUrl)
        // The URL is rebuilt from versionCode, so code 42 must point at ORIGIN +
        // "releases/cyrink-42.apk" and cannot name another release.
        require(apkUrl == "${ORIGIN}releases/cyrink-$code.apk")
        val size = json.getLong("sizeBytes")
        require(size in 1..262144000L)
        val sha = json.getString("sha256")
        val cert = json.getString("certificateSha256")
        // Lowercase hex only, matching what digest produces, so a plain string compare works
        // later.
        require(sha.matches(Regex("[0-9a-f]{64}")) && cert == CERT)
        val notesObj = json.getJSONObject("notes")
        // All three languages must be present; a missing key makes getString throw.
        val notes = listOf("en", "fr", "es").associateWith { language -> notesObj.getString(language).also { require(it.length in 1..4000) } }
        return AppRelease(code, name, apkUrl, size, sha, cert, notes, json.getLong("expiresAt"), sequence, json.getInt("minSdk"))
    }

    fun digest(file: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val bytes = ByteArray(65536)
            // The loop ends only when read returns -1 at end of stream.
            while (true) { val n = stream.read(bytes); if (n < 0) break; d.update(bytes, 0, n) }
        }
        // Each byte becomes two lowercase hex characters, giving 64 for SHA-256.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // The downloaded APK must match the signed manifest, be a newer release build and share the installed signer.
    fun verifyApk(context: Context, file: File, r: AppRelease) {
        require(r.expires > System.currentTimeMillis() / 1000 && file.length() == r.bytes && digest(file) == r.sha)
        // GET_SIGNING_CERTIFICATES exists from API 28; older releases fall back to GET_SIGNATURES.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val candidate = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: error("Invalid package")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val code = if (Build.VERSION.SDK_INT >= 28) candidate.longVersionCode else candidate.versionCode.toLong()
        val current = if (Build.VERSION.SDK_INT >= 28) installed.longVersionCode else installed.versionCode.toLong()
        // A version code not above the installed one is rejected, which blocks reinstalls and
        // downgrades.
        require(candidate.packageName == context.packageName && code == r.code && code > current && candidate.versionName == r.name)
        val app = candidate.applicationInfo
        require(app != null && (app.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 && app.minSdkVersion == r.minSdk && app.minSdkVersion <= Build.VERSION.SDK_INT)
        // The APK must have exactly one signer whose hash equals CERT, and the same signer set as
        // the installed app.
        require(signatures(candidate) == setOf(r.certificate) && signatures(candidate) == signatures(installed))
    }

    private fun signatures(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            // A missing signingInfo yields an empty set, which never equals setOf(r.certificate),
            // so verification fails.
            val signing = info.signingInfo ?: return emptySet()
            signing.apkContentsSigners
        } else @Suppress("DEPRECATION") info.signatures ?: emptyArray()
        return signatures.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }.toSet()
    }
}
