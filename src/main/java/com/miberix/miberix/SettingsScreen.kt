package com.miberix.miberix

// Small mapping helpers that turn settings actions into history types, confirmation text keys,
// category sections, catalog section names and premium icon resources.

private fun SettingsAction.toHistoryTypeOrNull(): DomHistoryType? {
    // Null means the action clears no history; any other action falls through to it.
    return when (this) {
        SettingsAction.CLEAR_LIVE_HISTORY -> DomHistoryType.LIVE
        SettingsAction.CLEAR_MOVIES_HISTORY -> DomHistoryType.MOVIES
        SettingsAction.CLEAR_SERIES_HISTORY -> DomHistoryType.SERIES
        SettingsAction.CLEAR_RADIO_HISTORY -> DomHistoryType.RADIO
        else -> null
    }
}

private fun SettingsAction.toHistoryConfirmationKeyOrNull(): DomTextKey? {
    // Covers the same four actions as toHistoryTypeOrNull, so a cleared history type always has
    // confirmation text.
    return when (this) {
        SettingsAction.CLEAR_LIVE_HISTORY -> DomTextKey.CLEAR_LIVE_HISTORY_CONFIRMATION
        SettingsAction.CLEAR_MOVIES_HISTORY -> DomTextKey.CLEAR_MOVIES_HISTORY_CONFIRMATION
        SettingsAction.CLEAR_SERIES_HISTORY -> DomTextKey.CLEAR_SERIES_HISTORY_CONFIRMATION
        SettingsAction.CLEAR_RADIO_HISTORY -> DomTextKey.CLEAR_RADIO_HISTORY_CONFIRMATION
        else -> null
    }
}

private fun SettingsAction.toCategoryVisibilitySectionOrNull(): DomCategoryVisibilitySection? {
    return when (this) {
        SettingsAction.HIDE_LIVE_CATEGORIES -> DomCategoryVisibilitySection.LIVE
        // The VOD action hides categories in the movies section.
        SettingsAction.HIDE_VOD_CATEGORIES -> DomCategoryVisibilitySection.MOVIES
        SettingsAction.HIDE_SERIES_CATEGORIES -> DomCategoryVisibilitySection.SERIES
        else -> null
    }
}

private fun DomCategoryVisibilitySection.toCatalogSection(): String {
    // This when is also exhaustive, so RADIOS needs a name even though no settings action maps to
    // it.
    return when (this) {
        DomCategoryVisibilitySection.LIVE -> "live"
        DomCategoryVisibilitySection.MOVIES -> "movies"
        DomCategoryVisibilitySection.SERIES -> "series"
        DomCategoryVisibilitySection.RADIOS -> "radios"
    }
}

private fun SettingsAction.toPremiumIconRes(): Int {
    // With no else branch, this when only compiles while every SettingsAction has an icon, so a
    // new action must be given one here.
    return when (this) {
        SettingsAction.CLEAR_LIVE_HISTORY -> R.drawable.ic_settings_clear_live
        SettingsAction.CLEAR_MOVIES_HISTORY -> R.drawable.ic_settings_clear_movies
        SettingsAction.CLEAR_SERIES_HISTORY -> R.drawable.ic_settings_clear_series
        SettingsAction.CLEAR_RADIO_HISTORY -> R.drawable.ic_settings_clear_radio
        SettingsAction.HIDE_LIVE_CATEGORIES -> R.drawable.ic_settings_hide_live
        SettingsAction.HIDE_VOD_CATEGORIES -> R.drawable.ic_settings_hide_vod
        SettingsAction.HIDE_SERIES_CATEGORIES -> R.drawable.ic_settings_hide_series
        SettingsAction.PARENTAL_CONTROL -> R.drawable.ic_settings_parental
        SettingsAction.SORT_LIVE_CHANNELS -> R.drawable.ic_settings_sort
        SettingsAction.LIVE_TV_FORMAT -> R.drawable.ic_settings_aspect
        SettingsAction.SUBTITLE_SETTINGS -> R.drawable.ic_settings_subtitles
        SettingsAction.EXTERNAL_PLAYERS -> R.drawable.ic_settings_external_player
        SettingsAction.TIME_FORMAT -> R.drawable.ic_settings_time
        SettingsAction.ABOUT -> R.drawable.ic_settings_about
        SettingsAction.UPDATE -> R.drawable.ic_settings_update
    }
}
