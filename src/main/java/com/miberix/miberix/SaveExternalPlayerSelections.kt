/*
 * Saves external player selections by delegating to DomExternalPlayerStorage and returning its
 * Boolean result.
 */
package com.miberix.miberix

import android.content.Context

suspend fun saveExternalPlayerSelections(context: Context, selections: DomExternalPlayerSelections): Boolean {
    return DomExternalPlayerStorage.save(context, selections)
}
