/*
 * Private top-level enum of three actions, visible only inside this file.
 */
package com.miberix.miberix

private enum class SeriesBottomAction { PLAY, WATCHED, RESTART }
