package com.miberix.miberix

import android.app.Application
import android.content.Intent
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Update check, download and install hand-over against the update host's stand-in (J25). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        StandIns.start("UpdateStandIn.java", "--bind", "127.0.0.3", "--port", "443", "--keystore", StandIns.keyStore)
    }

    /** The stand-in's test-only switch of the manifest it serves; no query serves its data file. */
    private fun serveManifest(query: String = "") {
        val request = Request.Builder().url("https://media-updates.example/test-only/manifest$query")
            .post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    @Test
    fun offersDownloadsChecksAndHandsTheApkToTheInstaller() = runBlocking {
        serveManifest()
        val manager = AppUpdateManager(app)
        val update = (manager.checkForUpdate() as UpdateCheckResult.Available).update
        assertEquals(10, update.versionCode)

        val progress = mutableListOf<UpdateDownloadProgress>()
        val ready = manager.downloadUpdate(update) { progress += it } as UpdateDownloadResult.Ready
        assertEquals(File(app.cacheDir, "updates"), ready.apkFile.parentFile)
        assertEquals(update.sizeBytes, ready.apkFile.length())
        val sha256 = MessageDigest.getInstance("SHA-256").digest(ready.apkFile.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(update.sha256, sha256)
        assertEquals(1f, progress.last().fraction)

        manager.install(ready.apkFile)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://${app.packageName}.updates/updates/${ready.apkFile.name}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun noUpdateWhenNotNewerAndRefusedWhenTheSha256IsWrong() = runBlocking {
        val manager = AppUpdateManager(app)
        try {
            serveManifest("?versionCode=9")
            assertEquals(UpdateCheckResult.UpToDate, manager.checkForUpdate())

            serveManifest("?sha256=" + "0".repeat(64))
            val update = (manager.checkForUpdate() as UpdateCheckResult.Available).update
            val failure = manager.downloadUpdate(update) as UpdateDownloadResult.Failure
            assertEquals("La signature de sécurité du fichier ne correspond pas. Installation annulée.", failure.message)
            assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()?.toList().orEmpty())
        } finally {
            serveManifest()
        }
    }
}
