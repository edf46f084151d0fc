/*
 * Groups the app token with device, entitlement, link, navigation and server-time data; only
 * appToken lacks a default.
 */
package com.miberix.miberix

data class BootstrapData(
    val appToken: String,
    val device: ApiDevice? = null,
    val entitlement: ApiEntitlement = ApiEntitlement(),
    val managementLinkCode: String? = null,
    val linkSession: LinkSessionStatus? = null,
    val navigation: ApiNavigation = ApiNavigation(),
    val serverTime: String? = null,
)
