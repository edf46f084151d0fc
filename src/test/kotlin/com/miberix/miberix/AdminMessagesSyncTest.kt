package com.miberix.miberix

import android.app.Application
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Admin messages against the messages host's stand-in: listed, one read, the badge count down (J26). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdminMessagesSyncTest {
    @Test
    fun listsMessagesAndMarksOneReadLocallyAndOnTheHost() = runBlocking {
        StandIns.start("MessagesStandIn.java", "--bind", "127.0.0.4", "--port", "443", "--keystore", StandIns.keyStore)
        val app = RuntimeEnvironment.getApplication()
        val token = "app-token-${System.nanoTime()}"
        TestAndroidKeyStore.install()
        ActivationSecureStorage(app).save(StoredActivationState(appToken = token, linkSessionId = "link-1"))

        assertEquals(4, AdminMessageRemoteSync.sync(app))
        val messages = AdminMessageStorage.load(app)
        assertEquals(
            listOf("msg-2025-01-important", "msg-2024-12-new-version", "msg-2024-11-maintenance", "msg-2024-10-welcome"),
            messages.map { it.id }
        )
        assertEquals("Renew your licence", messages.first().title)

        AdminMessageStorage.markRead(app, "msg-2024-12-new-version")
        assertEquals(3, AdminMessageStorage.unreadCount(app))
        // The next poll keeps the local read mark and delivers the receipt to the host.
        assertEquals(3, AdminMessageRemoteSync.sync(app))
        assertEquals(emptyList<String>(), AdminMessageStorage.pendingReadReceiptIds(app))

        val request = Request.Builder().url("https://messages-admin.example/api/public/messages")
            .header("Authorization", "Bearer $token").build()
        val hostList = OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()) }
        val readOnHost = hostList.asJsonObject["messages"].asJsonArray
            .filter { it.asJsonObject["read"].asBoolean }.map { it.asJsonObject["id"].asString }
        assertEquals(listOf("msg-2024-12-new-version"), readOnHost)
    }
}
