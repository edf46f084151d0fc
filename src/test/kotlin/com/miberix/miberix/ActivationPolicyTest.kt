package com.miberix.miberix

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationPolicyTest {
    @Test
    fun entryNeedsServerConsentActivatedLinkAndActiveEntitlement() {
        val active = ActivationEntitlement(active = true, type = "annual", state = "license_active")
        assertTrue(ActivationPolicy.canEnterApp("activated", active, serverAllowsEntry = true))
        assertFalse(ActivationPolicy.canEnterApp("activated", active, serverAllowsEntry = false))
        assertFalse(ActivationPolicy.canEnterApp("claimed", active, serverAllowsEntry = true))
        assertFalse(ActivationPolicy.canEnterApp("activated", ActivationEntitlement(), serverAllowsEntry = true))
    }
}
