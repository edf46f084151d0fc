package elvitor

/**
 * Cycles FIT → ZOOM → FILL → FIT. The exhaustive when stops compiling if a mode is added.
 */
fun SeriesAspectRatioMode.nextFromFormatButton(): SeriesAspectRatioMode {
    return when (this) {
        SeriesAspectRatioMode.FIT -> SeriesAspectRatioMode.ZOOM
        SeriesAspectRatioMode.ZOOM -> SeriesAspectRatioMode.FILL
        SeriesAspectRatioMode.FILL -> SeriesAspectRatioMode.FIT
    }
}
