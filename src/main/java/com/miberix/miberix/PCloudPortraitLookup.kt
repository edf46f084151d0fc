/*
 * Exposes the pCloud actor lookup as a value of the hosted-source lookup function type.
 */
package com.miberix.miberix

private val pCloudPortraitLookup: suspend (String) -> WikimediaCastApi.HostedPortraitLookupResult =
    WikimediaCastApi::lookupPCloudPortraitForActor
