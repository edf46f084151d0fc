/*
 * Keeps, in input order, the radios whose precomputed normalized name contains the normalized
 * query; an empty query matches every radio.
 */
package com.miberix.miberix

internal fun searchRadios(
    searchableRadios: List<Pair<XtreamRadio, String>>,
    normalizedRadioSearchQuery: String
): List<XtreamRadio> = searchableRadios
    .asSequence()
    .filter { (_, normalizedName) ->
        normalizedName.contains(normalizedRadioSearchQuery)
    }
    .map { (radio, _) -> radio }
    .toList()
