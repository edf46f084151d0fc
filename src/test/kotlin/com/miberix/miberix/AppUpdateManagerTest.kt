package com.miberix.miberix

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Against the update host's stand-in: no update when not newer, and a wrong SHA-256 refused. */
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
        // An empty POST body is sent, because only the query changes the served manifest.
        val request = Request.Builder().url("https://media-updates.example/test-only/manifest$query")
            .post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    @Test
    fun noUpdateWhenNotNewerAndRefusedWhenTheSha256IsWrong() = runBlocking {
        val manager = AppUpdateManager(app)
        try {
            serveManifest("?versionCode=9")
            // A manifest at versionCode 9 is reported as UpToDate.
            assertEquals(UpdateCheckResult.UpToDate, manager.checkForUpdate())

            // This SHA-256 value does not match the served file, so the download must fail its
            // check.
            serveManifest("?sha256=" + "0".repeat(64))
            val update = (manager.checkForUpdate() as UpdateCheckResult.Available).update
            val failure = manager.downloadUpdate(update) as UpdateDownloadResult.Failure
            assertEquals("La signature de sécurité du fichier ne correspond pas. Installation annulée.", failure.message)
            // After the refusal the updates cache directory holds no file.
            assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()?.toList().orEmpty())
        } finally {
            // The default manifest is restored even when an assertion fails.
            serveManifest()
        }
    }
}
