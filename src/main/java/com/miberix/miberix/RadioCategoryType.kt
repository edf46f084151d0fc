/*
 * Lists the four sections the radio panel can mark active or focused; IPTV_CATEGORY is reported
 * together with a row index.
 */
package com.miberix.miberix

enum class RadioCategoryType { RECENT, FAVORITES, ALL, IPTV_CATEGORY }
