/*
 * String labels for the idle, running, success and error sync states.
 */
package com.miberix.miberix

object DomSyncStatus {
    const val IDLE = "idle"
    const val RUNNING = "running"
    const val SUCCESS = "success"
    const val ERROR = "error"
}
