package com.miberix.miberix

import android.util.Log

/**
 * Log entry point of the catalog indexes.
 */
internal object DomLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
