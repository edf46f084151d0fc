/*
 * Keeps one device's activation in step with a remote server: it loads the saved state, asks the
 * server about the link session, and returns a snapshot for the UI or starts over with a fresh
 * bootstrap. All four public methods take the same mutex, so loads, server calls and saves from
 * different callers never interleave. bootstrapAndCreate registers the device and opens or reuses
 * a link session, refreshStored polls a saved session and may replace an expired one, and
 * snapshotFromCreated describes a session just opened. Each path that opens or polls a session
 * saves the resulting state before it returns its snapshot.
 */
package com.miberix.miberix

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ActivationRepository(
    context: Context,
    private val api: ActivationApiClient = ActivationApiClient(),
    private val storage: ActivationSecureStorage = ActivationSecureStorage(context),
    private val identity: ActivationDeviceIdentity = ActivationDeviceIdentityFactory.create(context),
) {
    /**
     * Mutex is not reentrant, so the private helpers run under the caller's lock without taking it
     * again; a public method calling another public method here would suspend forever.
     */
    private val mutex = Mutex()

    suspend fun initialize(): ActivationSnapshot = mutex.withLock {
        val stored = storage.load()
        if (stored != null) {
            try {
                return@withLock refreshStored(stored, recreateExpired = true)
            } catch (error: ActivationApiException) {
                // A 401 or 404 for the saved token or session wipes storage and falls through to a
                // fresh bootstrap; any other API error propagates with storage left intact.
                if (error.httpStatus in setOf(401, 404)) {
                    storage.clear()
                } else {
                    throw error
                }
            }
        }
        return@withLock bootstrapAndCreate()
    }

    suspend fun refresh(snapshot: ActivationSnapshot): ActivationSnapshot = mutex.withLock {
        val stored = storage.load()
        // A token mismatch means the caller holds a snapshot older than the saved state, so the
        // device is bootstrapped anew rather than polling a session the caller does not know.
        if (stored == null || stored.appToken != snapshot.appToken) {
            return@withLock bootstrapAndCreate()
        }
        try {
            return@withLock refreshStored(stored, recreateExpired = true)
        } catch (error: ActivationApiException) {
            // Unlike initialize, only 401 resets here; a 404 propagates to the caller.
            if (error.httpStatus == 401) {
                storage.clear()
                return@withLock bootstrapAndCreate()
            }
            throw error
        }
    }

    suspend fun createNewLink(snapshot: ActivationSnapshot): ActivationSnapshot = mutex.withLock {
        // When the policy refuses, the caller's snapshot comes back unchanged and no server call
        // is made.
        if (!ActivationPolicy.canCreateNewCode(snapshot)) {
            return@withLock snapshot
        }
        val stored = storage.load()
        if (stored == null || stored.appToken != snapshot.appToken) {
            return@withLock bootstrapAndCreate()
        }
        try {
            val created = api.createLinkSession(stored.appToken)
            // The server's poll interval is clamped to 3..30 seconds, so 1 becomes 3 and 60
            // becomes 30.
            val next = stored.copy(
                linkSessionId = created.id,
                linkCode = created.code,
                qrUrl = created.qrUrl,
                linkExpiresAt = created.expiresAt,
                pollAfterSeconds = created.pollAfterSeconds.coerceIn(3, 30),
                successAcknowledged = false,
            )
            storage.save(next)
            // Keeps the entitlement from the caller's snapshot; the new session is reported as
            // pending with entry denied until the next refresh.
            snapshotFromCreated(next, snapshot.entitlement)
        } catch (error: ActivationApiException) {
            if (error.httpStatus == 401) {
                storage.clear()
                bootstrapAndCreate()
            } else {
                throw error
            }
        }
    }

    suspend fun markSuccessAcknowledged(snapshot: ActivationSnapshot): ActivationSnapshot = mutex.withLock {
        val stored = storage.load()
        // The acknowledgement is persisted only if storage still holds the same token and session,
        // yet the returned copy is flagged in every case.
        if (stored != null && stored.appToken == snapshot.appToken && stored.linkSessionId == snapshot.linkSessionId) {
            storage.save(stored.copy(successAcknowledged = true))
        }
        snapshot.copy(successAcknowledged = true)
    }

    private suspend fun bootstrapAndCreate(): ActivationSnapshot {
        val bootstrap = api.bootstrap(
            BootstrapRequest(
                deviceFingerprint = identity.deviceFingerprint,
                deviceRecallId = identity.deviceRecallId,
                platform = identity.platform,
                model = identity.model,
                appVersion = identity.appVersion,
            )
        )
        val bootstrapSession = bootstrap.linkSession
        val entitlement = bootstrap.entitlement.toDomain()

        // Shortcut for a device the server already reports as activated and entitled: no new link
        // session is opened, and the stored state has no QR, uses the management link code and
        // counts as already acknowledged.
        if (
            bootstrap.navigation.canEnterApp &&
            entitlement.active &&
            bootstrapSession?.status == "activated"
        ) {
            val activeState = StoredActivationState(
                appToken = bootstrap.appToken,
                deviceId = bootstrap.device?.id,
                linkSessionId = bootstrapSession.id,
                linkCode = bootstrap.managementLinkCode,
                qrUrl = null,
                linkExpiresAt = bootstrapSession.expiresAt,
                pollAfterSeconds = 5,
                successAcknowledged = true,
            )
            storage.save(activeState)
            // showActivationSuccess is false because the activation was not observed by this
            // device's link flow, so no success screen is due.
            return ActivationSnapshot(
                appToken = activeState.appToken,
                deviceId = activeState.deviceId,
                linkSessionId = activeState.linkSessionId,
                linkCode = activeState.linkCode,
                qrUrl = activeState.qrUrl,
                linkStatus = bootstrapSession.status,
                linkExpiresAt = bootstrapSession.expiresAt,
                pollAfterSeconds = activeState.pollAfterSeconds,
                entitlement = entitlement,
                canEnterApp = true,
                showActivationSuccess = false,
                successAcknowledged = true,
            )
        }

        try {
            val created = api.createLinkSession(bootstrap.appToken)
            val stored = StoredActivationState(
                appToken = bootstrap.appToken,
                deviceId = bootstrap.device?.id,
                linkSessionId = created.id,
                linkCode = created.code,
                qrUrl = created.qrUrl,
                linkExpiresAt = created.expiresAt,
                pollAfterSeconds = created.pollAfterSeconds.coerceIn(3, 30),
                successAcknowledged = false,
            )
            storage.save(stored)
            // recreateExpired is false, so this fresh session is polled once and returned as
            // reported, even if the server calls it expired or cancelled.
            return refreshStored(stored, recreateExpired = false)
        } catch (error: ActivationApiException) {
            // An existing claim is reused via the link session id reported by the server.
            if (error.apiCode != "active_claim_exists") {
                throw error
            }
            // A JSON null or a blank value counts as missing, and the original error is rethrown
            // below.
            val existingLinkSessionId = error.details?.get("linkSessionId")?.takeUnless { it.isJsonNull }?.asString
                ?.takeIf { it.isNotBlank() }

            if (existingLinkSessionId == null) {
                throw error
            }

            // Only the token, device and session id are known here; code, QR and expiry take the
            // class defaults, and the poll in refreshStored then fills in the expiry if the server
            // reports one.
            val stored = StoredActivationState(
                appToken = bootstrap.appToken,
                deviceId = bootstrap.device?.id,
                linkSessionId = existingLinkSessionId,
                pollAfterSeconds = 5,
                successAcknowledged = false,
            )
            storage.save(stored)
            return refreshStored(stored, recreateExpired = false)
        }
    }

    private suspend fun refreshStored(
        stored: StoredActivationState,
        recreateExpired: Boolean,
    ): ActivationSnapshot {
        // Entry is decided by ActivationPolicy from the session status, the entitlement and the
        // server's own navigation flag, not by the status alone.
        val status = api.getLinkSession(stored.appToken, stored.linkSessionId)
        val canEnterApp = ActivationPolicy.canEnterApp(
            linkStatus = status.linkSession.status,
            entitlement = status.entitlement.toDomain(),
            serverAllowsEntry = status.navigation.canEnterApp,
        )

        // Replaces the session on the same token only when recreation is allowed, entry is denied
        // and the status is expired or cancelled; an expired session on an entitled device is
        // kept.
        if (
            recreateExpired &&
            !canEnterApp &&
            status.linkSession.status in setOf("expired", "cancelled")
        ) {
            val created = api.createLinkSession(stored.appToken)
            val next = stored.copy(
                linkSessionId = created.id,
                linkCode = created.code,
                qrUrl = created.qrUrl,
                linkExpiresAt = created.expiresAt,
                pollAfterSeconds = created.pollAfterSeconds.coerceIn(3, 30),
                successAcknowledged = false,
            )
            storage.save(next)
            return snapshotFromCreated(next, status.entitlement.toDomain())
        }

        // Saving on every poll keeps the stored expiry current; a null expiry from the server
        // leaves the previous one in place.
        val next = stored.copy(
            linkExpiresAt = status.linkSession.expiresAt ?: stored.linkExpiresAt,
        )
        storage.save(next)
        // The stored interval is clamped again, so a saved 5 stays 5 and a saved 2 would read as
        // 3.
        return ActivationSnapshot(
            appToken = next.appToken,
            deviceId = next.deviceId,
            linkSessionId = next.linkSessionId,
            linkCode = next.linkCode,
            qrUrl = next.qrUrl,
            linkStatus = status.linkSession.status,
            linkExpiresAt = status.linkSession.expiresAt,
            pollAfterSeconds = next.pollAfterSeconds.coerceIn(3, 30),
            entitlement = status.entitlement.toDomain(),
            canEnterApp = canEnterApp,
            showActivationSuccess = status.navigation.showActivationSuccess,
            successAcknowledged = next.successAcknowledged,
        )
    }

    /**
     * Builds the snapshot for a session that was just opened and not yet polled: status pending,
     * entry denied and no success screen, with the entitlement supplied by the caller.
     */
    private fun snapshotFromCreated(
        stored: StoredActivationState,
        entitlement: ActivationEntitlement,
    ): ActivationSnapshot = ActivationSnapshot(
        appToken = stored.appToken,
        deviceId = stored.deviceId,
        linkSessionId = stored.linkSessionId,
        linkCode = stored.linkCode,
        qrUrl = stored.qrUrl,
        linkStatus = "pending",
        linkExpiresAt = stored.linkExpiresAt,
        pollAfterSeconds = stored.pollAfterSeconds.coerceIn(3, 30),
        entitlement = entitlement,
        canEnterApp = false,
        showActivationSuccess = false,
        successAcknowledged = stored.successAcknowledged,
    )
}
