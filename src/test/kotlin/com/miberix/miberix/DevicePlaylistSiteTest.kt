package com.miberix.miberix

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Behind the licence check with the app token the stand-in issues at bootstrap (activation itself
 * stays refused); the test acts as the website through the stand-in's test-only /_standin/site/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicePlaylistSiteTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var appToken: String

    @Before
    fun bootstrap() {
        FakeAndroidKeyStore.install()
        StandIns.start("ActivationApiStandIn.java", "--bind", "127.0.0.2", "--port", "443", "--keystore", StandIns.keyStore)
        val snapshot = runBlocking { ActivationRepository(context).initialize() }
        assertFalse(snapshot.canEnterApp)
        appToken = ActivationSecureStorage(context).load()!!.appToken
    }

    private fun site(method: String, path: String, body: String? = null): JsonObject {
        val request = Request.Builder().url("https://api.media-activation.example/_standin/site/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .build()
        OkHttpClient().newCall(request).execute().use { response ->
            return JsonParser.parseString(response.body!!.string()).asJsonObject.getAsJsonObject("data")
        }
    }

    private fun siteState() = site("GET", "state?appToken=$appToken")

    private fun sitePlaylistId(name: String): String =
        siteState().getAsJsonArray("playlists").map { it.asJsonObject }
            .first { it.get("name").asString == name }.get("id").asString

    @Test
    fun aPinResetRequestedOnTheSiteIsShownThenConfirmed() = runBlocking {
        val repository = PlaylistPinResetRepository(context)
        assertEquals(null, repository.pollPending().request)
        val playlistId = sitePlaylistId("Enfants")
        site("POST", "pin-reset-requests", """{"appToken":"$appToken","playlistId":"$playlistId"}""")

        val request = repository.pollPending().request
        assertNotNull(request)
        assertTrue(request!!.id.startsWith("ppr_"))
        assertEquals(playlistId, request.playlistId)
        assertTrue(repository.decide(request.id, confirm = true).applied)

        val enfants = siteState().getAsJsonArray("playlists").map { it.asJsonObject }.first { it.get("id").asString == playlistId }
        assertFalse(enfants.get("pinProtected").asBoolean)
        assertEquals(null, repository.pollPending().request)
    }
}
