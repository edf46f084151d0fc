/*
 * Decides whether a pin-reset request is shown: a null request or null id gives false.
 */
package com.miberix.miberix

object PlaylistPinResetPolicy {
    fun shouldDisplay(request: PlaylistPinResetRequest?): Boolean {
        request ?: return false
        // All three must hold: "ppr_" id, "dpl_" playlist id, and status "pending" in any case.
        return request.id?.startsWith("ppr_") == true &&
                request.playlistId.startsWith("dpl_") &&
                request.status.equals("pending", ignoreCase = true)
    }
}
