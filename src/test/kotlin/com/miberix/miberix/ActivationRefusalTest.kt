package com.miberix.miberix

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivationRefusalTest {
    @Before
    fun startStandIn() {
        TestAndroidKeyStore.install()
        StandIns.start("ActivationApiStandIn.java", "--bind", "127.0.0.2", "--port", "443", "--keystore", StandIns.keyStore)
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theServerGivesALinkCodeAndARefreshKeepsTheAppOut() {
        val viewModel = ActivationViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.onScreenVisible()
        idleUntil { !viewModel.uiState.value.isLoading }

        val shown = viewModel.uiState.value
        assertEquals(null, shown.message)
        assertNotNull(shown.linkCode)
        assertTrue(shown.qrUrl!!.endsWith(shown.linkCode!!.replace("-", "")))
        assertEquals("pending", shown.linkStatus)
        assertEquals("En attente...", shown.statusLabel)
        assertFalse(shown.canEnterApp)

        viewModel.onRefresh()
        idleUntil { !viewModel.uiState.value.isBusy }
        val refreshed = viewModel.uiState.value
        assertFalse(refreshed.canEnterApp)
        assertEquals(shown.linkCode, refreshed.linkCode)
        assertEquals(
            "Vérification terminée : appareil non activé. Validez ce code sur le site officiel.",
            refreshed.message
        )
    }
}
