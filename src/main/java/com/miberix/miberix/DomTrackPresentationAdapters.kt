/*
 * Connects Media3 Format objects and the VodTrackInfo and SeriesTrackInfo types to
 * domTrackPresentation. The Format overload passes on the label, language, channel count and codec
 * label, and reads the forced and default bits from selectionFlags. For French, the track-info
 * extensions keep their own displayName and details. For other languages, they rebuild the
 * presentation from the format at trackIndex. The Composable overloads take the language from
 * LocalDomLanguageController.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable
import androidx.media3.common.C
import androidx.media3.common.Format
import movieplayer.VodTrackInfo
import elvitor.SeriesTrackInfo

fun domTrackPresentation(
    language: DomAppLanguage,
    format: Format,
    isSubtitle: Boolean,
    index: Int
): DomTrackPresentation =
    domTrackPresentation(
        language = language,
        rawName = format.label,
        rawLanguage = format.language,
        isSubtitle = isSubtitle,
        trackIndex = index,
        channelCount = format.channelCount,
        codecLabel = domTrackCodecLabel(format.sampleMimeType, format.codecs),
        isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0,
        isDefault = format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0
    )

fun VodTrackInfo.localizedPresentation(
    language: DomAppLanguage,
    isSubtitle: Boolean
): DomTrackPresentation = if (language == DomAppLanguage.FRENCH) {
    DomTrackPresentation(displayName, details)
} else {
    // trackIndex selects the format in trackGroup and also numbers the fallback label.
    domTrackPresentation(language, trackGroup.getFormat(trackIndex), isSubtitle, trackIndex)
}

fun SeriesTrackInfo.localizedPresentation(
    language: DomAppLanguage,
    isSubtitle: Boolean
): DomTrackPresentation = if (language == DomAppLanguage.FRENCH) {
    DomTrackPresentation(displayName, details)
} else {
    domTrackPresentation(language, trackGroup.getFormat(trackIndex), isSubtitle, trackIndex)
}

/**
 * This overload reads a composition local, so it can only be called from composable code.
 */
@Composable
fun VodTrackInfo.localizedPresentation(isSubtitle: Boolean): DomTrackPresentation =
    localizedPresentation(LocalDomLanguageController.current.language, isSubtitle)

@Composable
fun SeriesTrackInfo.localizedPresentation(isSubtitle: Boolean): DomTrackPresentation =
    localizedPresentation(LocalDomLanguageController.current.language, isSubtitle)
