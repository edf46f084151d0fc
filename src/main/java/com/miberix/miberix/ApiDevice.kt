/*
 * Holds one device record whose fields are all optional and default to null.
 */
package com.miberix.miberix

data class ApiDevice(
    val id: String? = null,
    val platform: String? = null,
    val model: String? = null,
    val appVersion: String? = null,
    val status: String? = null,
    val customerId: String? = null,
    val licenseId: String? = null,
)
