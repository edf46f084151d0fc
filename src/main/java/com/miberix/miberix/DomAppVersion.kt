/*
 * Builds the user-facing version label by prefixing the version name.
 */
package com.miberix.miberix

internal fun domDisplayedVersion(versionName: String = "1.0.5"): String =
    "Version $versionName"
