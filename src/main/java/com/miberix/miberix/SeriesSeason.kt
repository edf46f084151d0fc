package com.miberix.miberix

/**
 * An entry of the seasons array of get_series_info. Seasons are shown from the episodes map, so
 * no field of it is read.
 */
class SeriesSeason
