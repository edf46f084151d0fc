/*
 * Bundles one SettingsAction with its icon, title and description strings.
 */
package com.miberix.miberix

data class SettingsItem(
    val action: SettingsAction,
    val icon: String,
    val title: String,
    val description: String
)
