/*
 * Turns an activation entitlement into French labels for the license kind and its expiry. It also
 * rewrites an embedded ISO date as day/month/year.
 */
package com.miberix.miberix

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Inactivity is checked first, so an expired lifetime entitlement still reads "Expirée". Any
 * unmatched active type falls back to "Essai".
 */
fun activationLicenseStatusLabel(entitlement: ActivationEntitlement): String = if (!entitlement.active) {
    "Expirée"
} else if (entitlement.type == "lifetime") {
    "Permanente"
} else if (entitlement.type == "annual") {
    "Annuelle"
} else if (entitlement.type == "trial" || entitlement.state == "trial_active") {
    "Essai"
} else {
    "Essai"
}

fun activationExpirationLabel(entitlement: ActivationEntitlement): String = if (entitlement.active && entitlement.type == "lifetime") {
    "Aucune expiration"
} else {
    formatActivationExpirationDate(entitlement.expiresAt)
}

fun formatActivationExpirationDate(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return "--"
    // Only the first yyyy-MM-dd run is kept and surrounding text is dropped. Input without such a
    // run comes back trimmed but unchanged.
    val match = Regex("\\d{4}-\\d{2}-\\d{2}").find(raw) ?: return raw
    return runCatching {
        // Strict parsing makes impossible values such as month 13 throw, so getOrDefault returns
        // the raw text.
        val source = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val target = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val parsed = source.parse(match.value) ?: return raw
        target.format(parsed)
    }.getOrDefault(raw)
}
