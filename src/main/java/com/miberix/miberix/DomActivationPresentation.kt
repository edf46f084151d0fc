/*
 * Turns French activation-status messages into the chosen app language. French input is returned
 * as is. Any other language goes through a fixed order of checks: short labels, two licence labels
 * built from two parts, a table of longer server sentences, the free-trial day count, and then
 * domDeferredUiText. The Composable overload only reads the language from
 * LocalDomLanguageController.current and calls the plain function, so the plain function also
 * works outside composition.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable

fun domActivationUiText(
    language: DomAppLanguage,
    source: String,
): String {
    // Every source string this function knows is already French, so French needs no lookup.
    if (language == DomAppLanguage.FRENCH) return source
    // The when yields null for an unknown string, and ?.let returns only a hit, so unknown strings
    // fall through to the later checks. Matches are exact: "En attente..." with three dots is a
    // different string from one ending in a single ellipsis character.
    when (source) {
        "En attente..." -> domText(language, DomTextKey.PLEASE_WAIT)
        "Connexion au serveur..." -> domText(language, DomTextKey.CONNECTING_SERVER)
        "Vérification de votre appareil..." -> domCommonText(language, DomCommonTextKey.DEVICE_VERIFY)
        "Vérification..." -> domCommonText(language, DomCommonTextKey.DEVICE_VERIFY)
        "Code annulé" -> domActivationStateText(language, DomActivationStateKey.CODE_CANCELLED)
        "Code expiré" -> domText(language, DomTextKey.EXPIRED_LABEL)
        "Accès bloqué" -> domActivationStateText(language, DomActivationStateKey.ACCESS_BLOCKED)
        "Compte lié" -> domCommonText(language, DomCommonTextKey.ACCOUNT_SYNCED)
        "Activé" -> domPlayerText(language, DomPlayerTextKey.ENABLED)
        "Paiement requis" -> domActivationStateText(language, DomActivationStateKey.PAYMENT_REQUIRED)
        else -> null
    }?.let { return it }
    // These labels join two translated parts with a space. For example, "Licence 12 mois active"
    // becomes the ANNUAL help text, a space, then the ENABLED player text.
    if (source == "Licence permanente active")
        return "${domHelpText(language, DomHelpTextKey.PERMANENT)} ${domPlayerText(language, DomPlayerTextKey.ENABLED)}"
    if (source == "Licence 12 mois active")
        return "${domHelpText(language, DomHelpTextKey.ANNUAL)} ${domPlayerText(language, DomPlayerTextKey.ENABLED)}"
    // Here several long French sentences collapse into one short key. For example, all six
    // suspension or blocking messages return the ACCESS_BLOCKED label. This when is a statement
    // with no else, so a string with no match simply continues to the regex below.
    when (source) {
        "Connexion impossible",
        "Vérifiez la connexion Internet. La vérification reprendra automatiquement." ->
            return domText(language, DomTextKey.SERVER_CONNECTION_ERROR)
        "Une erreur inattendue est survenue. Réessayez." ->
            return domText(language, DomTextKey.UNKNOWN_REFRESH_ERROR)
        "Appareil suspendu",
        "Cette licence est suspendue. Contactez l'assistance.",
        "Licence suspendue",
        "Cet appareil est suspendu. Contactez l'assistance.",
        "Vérification terminée : la licence est suspendue. Contactez l'assistance.",
        "Vérification terminée : cet appareil est bloqué. Contactez l'assistance." ->
            return domActivationStateText(language, DomActivationStateKey.ACCESS_BLOCKED)
        "Vérification terminée : cette demande d'activation a été annulée." ->
            return domActivationStateText(language, DomActivationStateKey.CODE_CANCELLED)
        "Code reconnu par le site. Terminez le choix de l'activation." ->
            return domCommonText(language, DomCommonTextKey.ACCOUNT_SYNCED)
        "Aucun droit actif" -> return domText(language, DomTextKey.NOT_AVAILABLE)
        "Vérification terminée : aucun droit actif n'a encore été confirmé par le serveur." ->
            return domText(language, DomTextKey.NOT_AVAILABLE)
        "Essai gratuit expiré" -> return domText(language, DomTextKey.SUBSCRIPTION_EXPIRED)
        "Vérification terminée : l'essai gratuit est expiré. Choisissez une activation payante sur le site." ->
            return domText(language, DomTextKey.SUBSCRIPTION_EXPIRED)
        "L'essai est terminé. Activez une licence depuis le site officiel." ->
            return domText(language, DomTextKey.SUBSCRIPTION_EXPIRED)
        "Activation confirmée. Ouverture de l'application..." ->
            return domCommonText(language, DomCommonTextKey.DEVICE_ACTIVATED)
        "Vérification en cours..." -> return domCommonText(language, DomCommonTextKey.DEVICE_VERIFY)
        "Licence active" -> return domPlayerText(language, DomPlayerTextKey.ENABLED)
        "Vérification terminée : appareil non activé. Validez ce code sur le site officiel." ->
            return domCommonText(language, DomCommonTextKey.DEVICE_CODE_HINT)
        "Vérification terminée : le code a expiré. Actualisez pour obtenir un code valide." ->
            return domText(language, DomTextKey.EXPIRED_LABEL)
        "Code reconnu. La confirmation du paiement est encore en attente." ->
            return domActivationStateText(language, DomActivationStateKey.PAYMENT_REQUIRED)
    }
    // matchEntire needs the whole string to fit. "Essai gratuit : 5 jours restants" gives the
    // FREE_TRIAL_ACTIVE text, "5" and the DAYS_REMAINING text, joined by spaces. The digits are
    // copied unchanged.
    Regex("^Essai gratuit : (\\d+) jours restants$").matchEntire(source)?.let {
        return "${domText(language, DomTextKey.FREE_TRIAL_ACTIVE)} ${it.groupValues[1]} ${domText(language, DomTextKey.DAYS_REMAINING)}"
    }
    // Any string nothing above matched is passed on with the same language.
    return domDeferredUiText(language, source)
}

/**
 * Because this reads the composition local, the text is recomposed with the newly chosen language
 * when that local's value changes.
 */
@Composable
fun domActivationUiText(source: String): String =
    domActivationUiText(LocalDomLanguageController.current.language, source)
