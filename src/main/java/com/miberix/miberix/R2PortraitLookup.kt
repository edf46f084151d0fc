/*
 * Exposes the R2 portrait lookup as a value of the hosted-source lookup function type.
 */
package com.miberix.miberix

private val r2PortraitLookup: suspend (String) -> WikimediaCastApi.HostedPortraitLookupResult =
    WikimediaCastApi::lookupR2Portrait
