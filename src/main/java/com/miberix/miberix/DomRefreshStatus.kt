/*
 * A refresh status is a text key, a raw progress string, or a failure with optional detail.
 */
package com.miberix.miberix

internal sealed interface DomRefreshStatus {
    data class Key(val key: DomTextKey) : DomRefreshStatus
    data class Progress(val rawStatus: String) : DomRefreshStatus
    data class Failure(val technicalDetail: String?) : DomRefreshStatus
}
