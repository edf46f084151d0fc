/*
 * Turns a refresh status into display text for a language: a key's text, deferred progress text,
 * or a failure prefix followed by the detail, with a generic error text used when the detail is
 * null or blank.
 */
@file:JvmName("DomRefreshStatusKt")

package com.miberix.miberix

internal fun DomRefreshStatus.text(language: DomAppLanguage): String = when (this) {
    is DomRefreshStatus.Key -> domText(language, key)
    is DomRefreshStatus.Progress -> domDeferredUiText(language, rawStatus)
    is DomRefreshStatus.Failure -> {
        val prefix = domText(language, DomTextKey.REFRESH_FAILED_PREFIX)
        val detail = technicalDetail?.takeIf(String::isNotBlank) ?: domText(language, DomTextKey.UNKNOWN_REFRESH_ERROR)
        "$prefix : $detail"
    }
}
