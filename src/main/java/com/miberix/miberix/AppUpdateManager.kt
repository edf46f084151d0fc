/*
 * Fetches a JSON update manifest from a fixed HTTPS address, downloads the APK it names, verifies
 * it, and hands it to the system package installer. checkForUpdate parses the manifest and gates
 * it through validateManifest. downloadUpdate revalidates the manifest, streams the body into a
 * partial cache file while hashing it, and keeps the APK only after the byte count and SHA-256
 * both match. Both network paths check the final post-redirect URL with isAllowedOfficialUrl.
 * Callers can check canInstallPackages, open the permission screen if needed, and then call
 * install. Expected problems come back as Failure values carrying French user messages rather than
 * as thrown exceptions.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default client follows redirects, including HTTPS redirects, so only the final response URL
 * shows where data really came from; the 90-second read timeout applies per read, not to the whole
 * download.
 */
internal class AppUpdateManager(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build(),
    private val gson: Gson = Gson()
) {
    /**
     * Runs on the IO dispatcher; any exception from the network or Gson ends in the generic
     * connection failure message.
     */
    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("https://media-updates.example/app-update.json")
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("Accept", "application/json")
                .build()

            // response.request.url is the URL of the last request in a redirect chain, so a
            // redirect to a host outside the allowed set is rejected here even though the starting
            // URL was allowed.
            client.newCall(request).execute().use { response ->
                if (!isAllowedOfficialUrl(response.request.url.toString())) {
                    return@withContext UpdateCheckResult.Failure(
                        "Le serveur de mise à jour a redirigé la demande vers une adresse non officielle."
                    )
                }
                if (!response.isSuccessful) {
                    return@withContext UpdateCheckResult.Failure(
                        "Le serveur de mise à jour est temporairement indisponible (${response.code})."
                    )
                }
                val body = response.body
                    ?: return@withContext UpdateCheckResult.Failure("La réponse du serveur de mise à jour est vide.")
                // Gson yields null for an empty document, which the elvis maps to the same
                // empty-response failure as a missing body.
                val update = body.charStream().use { reader ->
                    gson.fromJson(reader, AppUpdateManifest::class.java)
                } ?: return@withContext UpdateCheckResult.Failure("La réponse du serveur de mise à jour est vide.")

                // A malformed manifest fails here before any version comparison, so Available
                // never carries an unchecked manifest.
                validateManifest(update)?.let { error ->
                    return@withContext UpdateCheckResult.Failure(error)
                }
                // 9 is the version code of this build.
                if (update.versionCode > 9) {
                    // For example, a manifest versionCode of 10 gives Available, while 9 or lower
                    // gives UpToDate.
                    UpdateCheckResult.Available(update)
                } else {
                    UpdateCheckResult.UpToDate
                }
            }
        }.getOrElse {
            UpdateCheckResult.Failure("Impossible de rechercher une mise à jour. Vérifiez la connexion Internet.")
        }
    }

    suspend fun downloadUpdate(
        update: AppUpdateManifest,
        onProgress: suspend (UpdateDownloadProgress) -> Unit = {}
    ): UpdateDownloadResult {
        return withContext(Dispatchers.IO) {
            // Runs outside runCatching, so a manifest passed in by the caller is rechecked even if
            // it came from elsewhere.
            validateManifest(update)?.let { message ->
                return@withContext UpdateDownloadResult.Failure(message)
            }

            runCatching {
                val updatesDirectory = File(context.cacheDir, UPDATE_CACHE_DIRECTORY).apply { mkdirs() }
                val partialFile = File(updatesDirectory, "df-player-pro-update.download")
                // The name is derived from the version name, e.g. "2.1 beta" becomes
                // DF-PLAYER-PRO-TV-2.1-beta.apk.
                val targetFile = File(updatesDirectory, "DF-PLAYER-PRO-TV-${safeVersionName(update.versionName)}.apk")
                partialFile.delete()

                val request = Request.Builder()
                    .url(update.apkUrl)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .header("Accept", "application/vnd.android.package-archive, application/octet-stream")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!isAllowedOfficialUrl(response.request.url.toString())) {
                        return@withContext UpdateDownloadResult.Failure(
                            "Le téléchargement a été redirigé vers une adresse non officielle."
                        )
                    }
                    if (!response.isSuccessful) {
                        return@withContext UpdateDownloadResult.Failure(
                            "Le téléchargement a échoué (${response.code})."
                        )
                    }
                    val body = response.body
                        ?: return@withContext UpdateDownloadResult.Failure("Le fichier de mise à jour est vide.")
                    val contentLength = body.contentLength()
                    // contentLength is -1 when the server sends no length, so this early check
                    // only applies when a length is declared; the real byte count is checked after
                    // streaming.
                    if (contentLength > 0L && contentLength != update.sizeBytes) {
                        return@withContext UpdateDownloadResult.Failure(
                            "La taille annoncée du fichier ne correspond pas à la version officielle."
                        )
                    }

                    val digest = MessageDigest.getInstance("SHA-256")
                    var downloadedBytes = 0L
                    var lastPublishedPercent = -1

                    // Reports progress only when the integer percentage changes, which limits
                    // onProgress calls during the loop to about one per percent. With sizeBytes
                    // 2,000,000 and 30,000 bytes read, the value is 1. validateManifest guarantees
                    // sizeBytes is at least 1, so the division is defined.
                    suspend fun publishProgress(force: Boolean = false) {
                        val percent = ((downloadedBytes * 100L) / update.sizeBytes)
                            .toInt()
                            .coerceIn(0, 100)
                        if (force || percent != lastPublishedPercent) {
                            lastPublishedPercent = percent
                            onProgress(UpdateDownloadProgress(downloadedBytes, update.sizeBytes))
                        }
                    }

                    // The forced call reports zero bytes before the first read, so callers can
                    // show the total size at once.
                    publishProgress(force = true)
                    body.byteStream().use { input ->
                        partialFile.outputStream().buffered().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break

                                downloadedBytes += read
                                // check throws IllegalStateException, and getOrElse turns its
                                // message into the Failure text.
                                check(downloadedBytes <= MAX_APK_BYTES) {
                                    "Fichier de mise à jour trop volumineux."
                                }
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                publishProgress()
                            }
                        }
                    }

                    // This catches both truncated bodies and bodies longer than declared when no
                    // Content-Length was sent.
                    if (downloadedBytes != update.sizeBytes) {
                        partialFile.delete()
                        return@withContext UpdateDownloadResult.Failure(
                            "Le téléchargement est incomplet. Veuillez réessayer."
                        )
                    }

                    // Each byte becomes two lowercase hex digits, giving 64 characters. The
                    // comparison ignores case because the manifest pattern accepts uppercase.
                    val actualSha256 = digest.digest().joinToString(separator = "") { byte ->
                        "%02x".format(byte)
                    }
                    if (!actualSha256.equals(update.sha256, ignoreCase = true)) {
                        partialFile.delete()
                        return@withContext UpdateDownloadResult.Failure(
                            "La signature de sécurité du fichier ne correspond pas. Installation annulée."
                        )
                    }

                    // The versioned APK name is written only after size and hash both pass.
                    targetFile.delete()
                    partialFile.copyTo(targetFile, overwrite = true)
                    partialFile.delete()
                    UpdateDownloadResult.Ready(update, targetFile)
                }
            }.getOrElse { error ->
                UpdateDownloadResult.Failure(
                    error.message?.takeIf { it.isNotBlank() }
                        ?: "Impossible de télécharger la mise à jour."
                )
            }
        }
    }

    /**
     * Before API 26 there is no per-app install-sources permission, so this returns true there.
     */
    fun canInstallPackages(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
    }

    /**
     * The settings screen does not exist below API 26. NEW_TASK is needed because the context may
     * not be an activity.
     */
    fun openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The authority must match a FileProvider declared for this package. The read grant lets the
     * installer open the content URI.
     */
    fun install(apkFile: File) {
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(installIntent)
    }

    /**
     * Returns the message for the first rule that fails, or null when every rule passes.
     */
    internal fun validateManifest(update: AppUpdateManifest): String? {
        if (update.versionCode <= 0 ||
            update.versionName.isBlank()
        ) {
            return "Les informations de version reçues sont invalides."
        }
        // The valid range is 1 to 262,144,000 bytes, which also keeps the progress division from
        // using zero.
        if (update.sizeBytes !in 1..MAX_APK_BYTES) {
            return "La taille de la mise à jour reçue est invalide."
        }
        if (!SHA_256_PATTERN.matches(update.sha256)) {
            return "L’empreinte de sécurité de la mise à jour est invalide."
        }
        if (!isAllowedOfficialUrl(update.apkUrl)) {
            return "La mise à jour ne provient pas du site officiel DF PLAYER PRO."
        }
        return null
    }

    private fun isAllowedOfficialUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val host = uri.host?.lowercase(Locale.ROOT)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return scheme == "https" &&
            uri.userInfo == null &&
            host in ALLOWED_DOWNLOAD_HOSTS
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen, caps the
     * result at 40 characters, and falls back to "update" when the result is blank.
     */
    private fun safeVersionName(value: String): String {
        return value
            .trim()
            .replace(Regex("[^A-Za-z0-9._-]"), "-")
            .take(40)
            .ifBlank { "update" }
    }

    private companion object {
        const val UPDATE_CACHE_DIRECTORY = "updates"
        /**
         * 250 MiB, which is 262,144,000 bytes. It caps both the declared size and the bytes
         * actually streamed.
         */
        const val MAX_APK_BYTES = 250L * 1024L * 1024L
        val SHA_256_PATTERN = Regex("^[A-Fa-f0-9]{64}$")
        val ALLOWED_DOWNLOAD_HOSTS = setOf("media-updates.example", "www.media-updates.example")
    }
}
