/*
 * Holds the person cache key function as a plain function value.
 */
package com.miberix.miberix

private val personCacheKeyFunction: (String) -> String = WikimediaCastApi::personCacheKey
