package com.miberix.miberix

/** Tipos de categoria de series. */
enum class SeriesCategoryType { RECENT, FAVORITES, ALL, IPTV_CATEGORY }
