/*
 * Decides from link status and entitlement whether the device may enter the app, and whether to
 * celebrate first. It also picks the French status text and tone to show. Entry needs the server
 * flag, an "activated" link and an active entitlement together. That result, stored in the
 * snapshot, drives the rest. Celebration and auto-entry can never both be true, and a new code is
 * offered only while entry is denied.
 */
package com.miberix.miberix

object ActivationPolicy {
    /**
     * All three must hold, so the server flag alone never admits an unlinked or inactive device.
     */
    fun canEnterApp(linkStatus: String, entitlement: ActivationEntitlement, serverAllowsEntry: Boolean): Boolean =
        serverAllowsEntry && linkStatus == "activated" && entitlement.active

    fun shouldCelebrate(snapshot: ActivationSnapshot): Boolean =
        snapshot.showActivationSuccess && snapshot.canEnterApp && snapshot.successAcknowledged.not()

    /**
     * Auto-entry waits while the celebration is pending. Once successAcknowledged is true, an
     * enterable snapshot enters directly.
     */
    fun shouldAutoEnter(snapshot: ActivationSnapshot): Boolean =
        snapshot.canEnterApp && shouldCelebrate(snapshot).not()

    fun canCreateNewCode(snapshot: ActivationSnapshot): Boolean =
        snapshot.canEnterApp.not()

    /**
     * Branch order sets priority. A suspended device or blocked link is reported before license or
     * trial state, and entitlement states outrank link statuses. For example, a "pending" link
     * with state "trial_expired" gets the trial message.
     */
    fun manualRefreshMessage(snapshot: ActivationSnapshot): String = when {
        snapshot.canEnterApp -> "Activation confirmée. Ouverture de l'application..."
        snapshot.entitlement.state == "device_suspended" || snapshot.linkStatus == "blocked" ->
            "Vérification terminée : cet appareil est bloqué. Contactez l'assistance."
        snapshot.entitlement.state == "license_suspended" ->
            "Vérification terminée : la licence est suspendue. Contactez l'assistance."
        snapshot.entitlement.state == "trial_expired" ->
            "Vérification terminée : l'essai gratuit est expiré. Choisissez une activation payante sur le site."
        snapshot.linkStatus == "claimed" ->
            "Code reconnu par le site. Terminez le choix de l'activation."
        snapshot.linkStatus == "awaiting_payment" ->
            "Code reconnu. La confirmation du paiement est encore en attente."
        snapshot.linkStatus == "expired" ->
            "Vérification terminée : le code a expiré. Actualisez pour obtenir un code valide."
        snapshot.linkStatus == "cancelled" ->
            "Vérification terminée : cette demande d'activation a été annulée."
        snapshot.linkStatus == "pending" ->
            "Vérification terminée : appareil non activé. Validez ce code sur le site officiel."
        else ->
            "Vérification terminée : aucun droit actif n'a encore été confirmé par le serveur."
    }

    /**
     * An "activated" link whose entitlement is inactive matches no branch and shows
     * "Vérification...".
     */
    fun statusLabel(linkStatus: String, entitlement: ActivationEntitlement): String = when {
        linkStatus == "activated" && entitlement.active -> "Activé"
        linkStatus == "claimed" -> "Compte lié"
        linkStatus == "awaiting_payment" -> "Paiement requis"
        linkStatus == "expired" -> "Code expiré"
        linkStatus == "cancelled" -> "Code annulé"
        linkStatus == "blocked" -> "Accès bloqué"
        linkStatus == "pending" -> "En attente..."
        linkStatus == "initializing" -> "Connexion au serveur..."
        else -> "Vérification..."
    }

    fun tone(linkStatus: String, entitlement: ActivationEntitlement): ActivationTone = when {
        linkStatus == "activated" && entitlement.active -> ActivationTone.SUCCESS
        linkStatus == "claimed" -> ActivationTone.SUCCESS
        linkStatus == "awaiting_payment" -> ActivationTone.WARNING
        // Link statuses are tested before entitlement suspensions. So a "claimed" link yields
        // SUCCESS even when the device is suspended.
        linkStatus in setOf("expired", "cancelled", "blocked") -> ActivationTone.ERROR
        entitlement.state in setOf("device_suspended", "license_suspended") -> ActivationTone.ERROR
        else -> ActivationTone.INFO
    }

    fun footerLabel(entitlement: ActivationEntitlement): String = when (entitlement.state) {
        "trial_active" -> "Essai gratuit : ${entitlement.daysRemaining.coerceAtLeast(0)} jours restants"
        "trial_expired" -> "Essai gratuit expiré"
        "license_active" -> when (entitlement.type) {
            "lifetime" -> "Licence permanente active"
            "annual" -> "Licence 12 mois active"
            else -> "Licence active"
        }
        "license_suspended" -> "Licence suspendue"
        "device_suspended" -> "Appareil suspendu"
        else -> "Aucun droit actif"
    }
}
