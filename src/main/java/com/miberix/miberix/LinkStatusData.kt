/*
 * Status payload pairing a LinkSessionStatus with entitlement and navigation, which default to
 * their no-argument constructors.
 */
package com.miberix.miberix

data class LinkStatusData(
    val linkSession: LinkSessionStatus,
    val entitlement: ApiEntitlement = ApiEntitlement(),
    val navigation: ApiNavigation = ApiNavigation(),
    val serverTime: String? = null,
)
