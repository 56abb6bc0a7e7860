/*
 * Exposed to JavaScript as SyrorioUpdater, it reports the installed version, checks and opens the
 * unknown-sources install permission, and runs the update flow for an APK. downloadAndInstall
 * checks the URL scheme on the caller's thread and then works on one background thread. There it
 * clears the updates cache folder, streams the file while emitting SyrorioUpdateProgress events,
 * compares an optional SHA-256 digest, checks install permission and opens the system installer
 * through a FileProvider URI. Each failure point rejects with its own code.
 */
package com.syrorio.bridge

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Native self-update: download the release APK, verify it, hand it to the system installer. */
class UpdateModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = "SyrorioUpdater"

    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    @ReactMethod
    fun getAppVersion(promise: Promise) {
        // Flag 0 asks for no extra package details; only the version fields are read.
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // From Android P the version code is a long, sent as a double because the map has no long
        // setter; older versions use the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toDouble()
                   else @Suppress("DEPRECATION") info.versionCode.toDouble()
        promise.resolve(Arguments.createMap().apply {
            putDouble("versionCode", code)
            putString("versionName", info.versionName)
        })
    }

    /**
     * Lets JS check before calling downloadAndInstall, which repeats the same check after
     * downloading.
     */
    @ReactMethod
    fun canInstall(promise: Promise) = promise.resolve(canRequestInstalls())

    @ReactMethod
    fun openInstallPermissionSettings(promise: Promise) {
        // Below Android O there is no per-app install-sources screen, so nothing opens but the
        // promise still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        promise.resolve(null)
    }

    /** Downloads [url] to app-private storage, verifies [sha256] if given, and opens
     *  the system installer. Resolves once the installer is started. */
    @ReactMethod
    fun downloadAndInstall(url: String, sha256: String?, promise: Promise) {
        if (!url.startsWith("https://")) {
            promise.reject("E_URL", "Update URL must use HTTPS")
            return
        }
        io.execute {
            try {
                // Clear earlier downloads from this feature's own directory.
                val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
                // Deletes every file in the folder first, so a partial or rejected APK from an
                // earlier run cannot be picked up; if listFiles returns null, nothing is deleted.
                dir.listFiles()?.forEach(File::delete)
                // The fixed name means each run writes the same path that the FileProvider URI
                // below points at.
                val apk = File(dir, "syrorio-update.apk")
                // Runs synchronously on this worker thread; a failed response or I/O error throws
                // into the E_DOWNLOAD catch.
                download(url, apk)

                // Only a non-blank sha256 is checked. It is trimmed and compared
                // case-insensitively, so " ABC" matches "abc". On mismatch the file is deleted
                // before rejecting.
                if (!sha256.isNullOrBlank() && !sha256Of(apk).equals(sha256.trim(), ignoreCase = true)) {
                    apk.delete()
                    promise.reject("E_CHECKSUM", "Downloaded file failed the integrity check")
                    return@execute
                }
                // Checked after the download, and the folder is cleared at the start, so retrying
                // after granting permission downloads the file again.
                if (!canRequestInstalls()) {
                    promise.reject(
                        "E_INSTALL_PERMISSION",
                        "Allow Syrorio to install apps, then try again"
                    )
                    return@execute
                }

                // The authority is the package name plus .updates; if no matching FileProvider
                // covers this path, the call throws and rejects with E_DOWNLOAD.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI; NEW_TASK
                // is needed because ctx is not an Activity.
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(intent)
                // Resolves as soon as the installer opens; whether the user finishes installing is
                // not reported.
                promise.resolve(true)
            } catch (e: Exception) {
                // Catches network, file and FileProvider errors alike, falling back to a fixed
                // message when the exception has none.
                promise.reject("E_DOWNLOAD", e.message ?: "Download failed", e)
            }
        }
    }

    private fun download(url: String, target: File) {
        // A stalled server throws after 15 s connecting or 30 s between reads, so the single
        // worker thread is not held forever.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            // Any status other than 200 throws, with the code in the message.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Server returned ${conn.responseCode}")
            }
            // -1 when the server sends no length; then no progress events go out during the loop.
            val total = conn.contentLengthLong
            var done = 0L
            // Starting at 0 makes the first chunk emit at once, since now minus 0 exceeds 150.
            var lastEmit = 0L
            conn.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Throttle progress events while the size is known.
                        if (total > 0 && now - lastEmit > 150) {
                            // The fraction of bytes written, e.g. 3 MB of 12 MB gives 0.25, at
                            // most once per 150 ms.
                            emitProgress(done.toDouble() / total)
                            lastEmit = now
                        }
                    }
                }
            }
            // Sent once the stream ends without error, even when the length was unknown.
            emitProgress(1.0)
        } finally {
            // Runs on success and on error, releasing the connection.
            conn.disconnect()
        }
    }

    private fun emitProgress(p: Double) {
        // Skips the event when no React instance is active, so a download that outlives the JS
        // side still runs on.
        if (!ctx.hasActiveReactInstance()) return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("SyrorioUpdateProgress", p)
    }

    /**
     * Reads in 64 KB chunks instead of loading the whole file, then writes the 32-byte digest as
     * 64 lowercase hex characters.
     */
    private fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Below Android O there is no per-app install permission to query, so this returns true.
     */
    private fun canRequestInstalls(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ctx.packageManager.canRequestPackageInstalls()
        else true

    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}

    /**
     * Shuts down the download thread with the React instance; a download already running still
     * finishes.
     */
    override fun invalidate() {
        io.shutdown()
        super.invalidate()
    }
}
