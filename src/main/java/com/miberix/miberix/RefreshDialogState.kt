package com.miberix.miberix

/** Stati visivi del dialog refresh dedicato al DOM. */
enum class RefreshDialogState {
    /**
     * Initial focus key handling acts only in this state.
     */
    SELECT_SECTION,
    LOADING,
    SUCCESS,
    ERROR,
    NO_PLAYLIST
}
