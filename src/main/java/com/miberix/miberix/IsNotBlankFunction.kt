package com.miberix.miberix

/** Callable for the blank-title filter. */
private object IsNotBlankFunction : (String) -> Boolean {
    /**
     * Whitespace-only titles count as blank and are rejected, as are empty ones.
     */
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
