/*
 * Tests the SyrorioUpdater module. It checks the app version read from the manifest, the install
 * permission check and its settings screen, and a download over HTTPS from a local server. A
 * successful download reports progress, is checked against a SHA-256 digest, and is handed to the
 * package installer through a content URI that grants read access. Plain HTTP, a checksum
 * mismatch, a missing install permission and HTTP errors are each rejected with their own error
 * code, and none of them starts the installer.
 */
package com.syrorio

import android.content.Intent
import android.provider.Settings
import com.syrorio.bridge.UpdateModule
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class UpdateModuleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fixed content, so that the checksum and the bytes read back can be compared exactly.
     */
    private val apk = ByteArray(300_000) { (it * 31).toByte() }
    /**
     * The digest as lowercase hex; one test passes it in upper case.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /** An HTTPS server on the loopback that serves [apk] at /app.apk and 404 elsewhere. */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/") { ex ->
            val ok = ex.requestURI.path == "/app.apk"
            // A length of -1 sends the 404 without a body.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) apk.size.toLong() else -1)
            ex.responseBody.use { if (ok) it.write(apk) }
        }
        start()
    }
    /**
     * "localhost" matches the certificate's DNS name, so hostname verification succeeds.
     */
    private fun url(path: String) = "https://localhost:${server.address.port}$path"

    /** Robolectric keeps this setting from one test to the next. */
    @Before
    fun noInstallPermission() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    @After
    fun stop() = server.stop(0)

    @Test
    fun appVersionComesFromTheManifest() {
        val version = call(module<UpdateModule>("SyrorioUpdater")::getAppVersion).map
        // The map holds versionCode as the Double 1.0.
        assertEquals(mapOf("versionCode" to 1.0, "versionName" to "1.0.0"), version)
    }

    @Test
    fun installPermissionIsCheckedAndItsScreenOpens() {
        val updater = module<UpdateModule>("SyrorioUpdater")
        assertPermission(updater::canInstall, updater::openInstallPermissionSettings,
            { shadowOf(app.packageManager).setCanRequestPackageInstalls(true) }, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
    }

    @Test
    fun downloadIsVerifiedAndHandedToTheInstaller() {
        val react = launchApp().reactContext
        val updater = react.getNativeModule("SyrorioUpdater") as UpdateModule
        val progress = mutableListOf<Any?>()
        // Collects each progress value the module emits.
        react.eventListeners.add { name, value -> if (name == "SyrorioUpdateProgress") progress += value }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        // The checksum is passed in upper case with surrounding spaces and still matches.
        assertEquals(true, call { updater.downloadAndInstall(url("/app.apk"), " ${sha.uppercase()} ", it) }.value)
        assertEquals(1.0, progress.last())
        assertTrue(progress.all { it as Double in 0.0..1.0 })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The URI uses the com.syrorio.updates authority, and the read flag lets the installer
        // open the file.
        assertEquals("content://com.syrorio.updates", "${intent.data!!.scheme}://${intent.data!!.authority}")
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun downloadRejectsPlainHttpBadChecksumMissingPermissionAndHttpErrors() {
        val updater = module<UpdateModule>("SyrorioUpdater")
        val download = { url: String, sha256: String? -> call { updater.downloadAndInstall(url, sha256, it) } }
        // A plain http URL is refused with E_URL.
        assertEquals("E_URL", download("http://localhost/app.apk", null).code)

        // A digest that does not match the served bytes gives E_CHECKSUM, and the downloaded file
        // does not stay in the cache.
        assertEquals("E_CHECKSUM", download(url("/app.apk"), "00".repeat(32)).code)
        assertFalse(File(app.cacheDir, "updates/syrorio-update.apk").exists())

        // The install permission is still off from @Before, so this attempt fails with
        // E_INSTALL_PERMISSION.
        assertEquals("E_INSTALL_PERMISSION", download(url("/app.apk"), null).code)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val missing = download(url("/missing.apk"), null)
        // An HTTP error status becomes E_DOWNLOAD, with the status code in the message.
        assertEquals(listOf("E_DOWNLOAD", "Server returned 404"), listOf(missing.code, missing.message))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    companion object {
        private val password = "test-only".toCharArray()

        /** A throwaway key for the loopback server, made by the JDK's keytool; the client trusts it. */
        private val ssl: SSLContext by lazy {
            // The temp file is removed so that keytool writes a new keystore at that path.
            val store = File.createTempFile("loopback", ".p12").apply { delete(); deleteOnExit() }
            // Runs the keytool that belongs to the JDK running the tests.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "loopback", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", String(password),
            ).start().waitFor()
            // A non-zero exit from keytool stops the setup.
            check(made == 0) { "keytool failed" }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
            // The same keystore supplies both the key and the trust material, so clients using
            // this context trust the self-signed certificate. It is installed as the default for
            // every HttpsURLConnection in this JVM.
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                    null,
                )
            }.also { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory) }
        }
    }
}
