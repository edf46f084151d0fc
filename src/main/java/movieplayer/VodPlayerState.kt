package movieplayer

/**
 * The cycle does not follow declaration order: FIT, then ZOOM, then FILL, then back to FIT.
 */
fun VodAspectRatioMode.nextFromFormatButton() = when (this) {
    VodAspectRatioMode.FIT -> VodAspectRatioMode.ZOOM
    VodAspectRatioMode.ZOOM -> VodAspectRatioMode.FILL
    VodAspectRatioMode.FILL -> VodAspectRatioMode.FIT
}
