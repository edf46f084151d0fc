/*
 * Checks ActivationPolicy's rules: when the app may be entered, which message a manual refresh
 * shows, and when a fresh activation is celebrated before the app opens on its own.
 */
package com.miberix.miberix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationPolicyTest {
    @Test
    fun entryNeedsServerConsentActivatedLinkAndActiveEntitlement() {
        val active = ActivationEntitlement(active = true, type = "annual", state = "license_active")
        // Entry needs all three conditions: server consent, the "activated" link status and an
        // active entitlement. Each later line removes exactly one of them.
        assertTrue(ActivationPolicy.canEnterApp("activated", active, serverAllowsEntry = true))
        assertFalse(ActivationPolicy.canEnterApp("activated", active, serverAllowsEntry = false))
        assertFalse(ActivationPolicy.canEnterApp("claimed", active, serverAllowsEntry = true))
        // A default ActivationEntitlement does not count as active.
        assertFalse(ActivationPolicy.canEnterApp("activated", ActivationEntitlement(), serverAllowsEntry = true))
    }

    /**
     * This builds a snapshot that differs only in link status, licence state and the entry and
     * success flags; the other fields hold fixed filler values.
     */
    private fun snapshot(linkStatus: String, state: String, canEnter: Boolean = false, success: Boolean = false) = ActivationSnapshot(
        appToken = "t", deviceId = null, linkSessionId = "l", linkCode = "C", qrUrl = null, linkStatus = linkStatus,
        linkExpiresAt = null, pollAfterSeconds = 5, entitlement = ActivationEntitlement(active = canEnter, state = state),
        canEnterApp = canEnter, showActivationSuccess = success, successAcknowledged = false
    )

    @Test
    fun refreshMessagePutsDeviceThenLicenceStateBeforeTheLinkStatus() {
        // "blocked" is reported before the suspended licence, so the device state comes first.
        assertEquals(
            "Vérification terminée : cet appareil est bloqué. Contactez l'assistance.",
            ActivationPolicy.manualRefreshMessage(snapshot("blocked", "license_suspended"))
        )
        assertEquals(
            "Vérification terminée : la licence est suspendue. Contactez l'assistance.",
            ActivationPolicy.manualRefreshMessage(snapshot("claimed", "license_suspended"))
        )
        // With link status "pending", the licence state still decides the message.
        assertEquals(
            "Vérification terminée : l'essai gratuit est expiré. Choisissez une activation payante sur le site.",
            ActivationPolicy.manualRefreshMessage(snapshot("pending", "trial_expired"))
        )
    }

    @Test
    fun aFreshActivationIsCelebratedBeforeEntering() {
        val activated = snapshot("activated", "license_active", canEnter = true, success = true)
        assertTrue(ActivationPolicy.shouldCelebrate(activated))
        // While the celebration is not yet acknowledged, the app does not enter on its own even
        // though entry is allowed.
        assertFalse(ActivationPolicy.shouldAutoEnter(activated))
        assertTrue(ActivationPolicy.shouldAutoEnter(activated.copy(successAcknowledged = true)))
    }
}
