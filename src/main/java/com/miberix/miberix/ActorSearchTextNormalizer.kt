/*
 * Exposes normalizeActorSeriesSearchText as a private singleton usable wherever a (String) ->
 * String is expected.
 */
package com.miberix.miberix

private object ActorSearchTextNormalizer : (String) -> String {
    /**
     * Delegates unchanged, so results match direct calls.
     */
    override fun invoke(value: String): String = normalizeActorSeriesSearchText(value)
}
