/*
 * Handles a submitted parental PIN. When a PIN already exists, it verifies the candidate and, if
 * it matches, flips the lock. Otherwise it saves the candidate as the first PIN and locks.
 * Verification, saving and reloading run on Dispatchers.IO, and results reach the UI only through
 * the callbacks. Each failure clears the typed PIN and sets an error message, and setIsBusy(false)
 * runs after every branch.
 */
package com.miberix.miberix

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitParentalPin(
    applicationContext: Context,
    currentSecurityState: ParentalSecurityState,
    candidate: String,
    language: DomAppLanguage,
    isParentalLocked: Boolean,
    onLockChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    setPinInput: (String) -> Unit,
    setErrorMessage: (String?) -> Unit,
    setIsBusy: (Boolean) -> Unit,
    setSecurityState: (ParentalSecurityState) -> Unit
) {
    if (currentSecurityState.hasPin) {
        val accepted = withContext(Dispatchers.IO) {
            verifyPin(applicationContext, candidate)
        }

        when (accepted.status) {
            ParentalPinVerificationStatus.VERIFIED -> {
                // A correct PIN toggles the lock: locked becomes unlocked, and unlocked becomes
                // locked.
                val nextLockState = !isParentalLocked
                val storageSucceeded = withContext(Dispatchers.IO) {
                    saveLockState(applicationContext, nextLockState)
                }

                // onLockChanged fires only after the new state is saved, so the UI never shows a
                // lock state that storage lacks. On failure the dialog stays open.
                if (!storageSucceeded) {
                    setPinInput("")
                    setErrorMessage(domText(language, DomTextKey.PARENTAL_STORAGE_ERROR))
                } else {
                    onLockChanged(nextLockState)
                    onDismiss()
                }
            }
            ParentalPinVerificationStatus.INCORRECT -> {
                setPinInput("")
                setErrorMessage(domText(language, DomTextKey.WRONG_PIN))
            }
            ParentalPinVerificationStatus.RETRY_LATER -> {
                // The wait is rounded up to whole seconds: 1500 ms becomes 2 s. A zero or negative
                // wait is raised to 1 ms, so the message shows 1 s, never 0 s.
                val seconds = kotlin.math.ceil(accepted.retryAfterMillis.coerceAtLeast(1L) / 1_000.0).toLong()
                setPinInput("")
                setErrorMessage("${domText(language, DomTextKey.PARENTAL_RETRY_LATER)} $seconds s.")
            }
            // A badly formed PIN gets the same message as a wrong one.
            ParentalPinVerificationStatus.INVALID_FORMAT -> {
                setPinInput("")
                setErrorMessage(domText(language, DomTextKey.WRONG_PIN))
            }
            ParentalPinVerificationStatus.STORAGE_ERROR -> {
                setPinInput("")
                setErrorMessage(domText(language, DomTextKey.PARENTAL_STORAGE_ERROR))
            }
        }
    } else {
        val saved = withContext(Dispatchers.IO) {
            savePin(applicationContext, candidate)
        }
        if (!saved) {
            setPinInput("")
            setErrorMessage(domText(language, DomTextKey.PARENTAL_STORAGE_ERROR))
            // The state is reloaded after a failed save, so hasPin matches what storage actually
            // holds.
            setSecurityState(withContext(Dispatchers.IO) { loadParentalSecurityState(applicationContext) })
        } else {
            // Setting the first PIN also turns the lock on at once.
            onLockChanged(true)
            onDismiss()
        }
    }
    setIsBusy(false)
}
