/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the cache and hands it
 * to the system package installer, publishing every step through one StateFlow of
 * AppUpdateUiState. Each public entry point reads the current state, changes it with copy, and
 * moves network and file work onto a private background scope. A startup or manual check fills
 * availableUpdate, and startDownloadAndInstall needs that value before it runs. The finished file
 * is kept in readyApkFile, which retryInstallIfPermitted reuses once install permission is
 * granted. Network, parsing and file failures are caught and turned into null results or
 * user-facing messages, not thrown.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Lightweight self-updating framework for sideloaded releases.
 *
 * Flow:
 *   1. On startup (once): silently GET [VERSION_JSON_URL]
 *   2. If the remote versionCode is newer than this build's, expose [AppUpdateUiState.availableUpdate]
 *      so the UI can show a banner / update dialog.
 *   3. User taps update → download APK stream into `cacheDir/updates/hitchnav-update.apk`
 *      while showing a determinate progress bar (%).
 *   4. Verify the file size > 0 bytes, then launch the system package installer via
 *      [FileProvider] and `Intent.ACTION_VIEW`.
 */
class AppUpdater(
    private val appContext: Context,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks and
     * downloads can still start. Nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards checkOnStartupOnce so that repeated calls, even from different threads, schedule the
     * startup check once at most.
     */
    private val startupChecked = AtomicBoolean(false)

    /**
     * Created on first use, so no client is built unless a check actually runs.
     */
    private val checkClient by lazy {
        HitchHttpClient.withTimeouts(5_000L, 5_000L)
    }
    private val downloadClient by lazy {
        HitchHttpClient.withTimeouts(10_000L, 60_000L)
    }

    /**
     * Single source of truth for the UI. Every change goes through update, so coroutines that
     * write at the same time don't lose each other's fields.
     */
    private val _state = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = _state.asStateFlow()

    /** One-time silent check; also clears leftover downloads. */
    fun checkOnStartupOnce() {
        // compareAndSet flips false to true for the first caller only; every later call returns
        // here without scheduling work.
        if (!startupChecked.compareAndSet(false, true)) return
        scope.launch {
            // Removes APKs and partial files left from an earlier session before anything else, so
            // stale downloads don't pile up in the cache.
            cleanupOldUpdateApks()
            // A failed or unparsable check ends quietly: the startup path never sets a status
            // message or an error.
            val remote = fetchRemoteVersionSilent() ?: return@launch
            // 2 is the version code of this build.
            if (isNewerVersion(remote.versionCode, 2)) {
                _state.update { it.copy(availableUpdate = remote) }
            }
        }
    }

    /** Manual "Check for updates" — reports the result through the status message and exposes the update if newer. */
    fun checkManually() {
        // Ignores the request while a check or a download is already running.
        if (_state.value.isCheckingManual || _state.value.isDownloading) return
        // Clears the previous message and download error up front, so the UI shows only this
        // check's outcome.
        _state.update { it.copy(isCheckingManual = true, manualStatusMessage = null, downloadError = null) }
        scope.launch {
            // null covers every failure: no network, a non-2xx response, or JSON rejected by
            // parseVersionJson. All of them are reported as no signal.
            val remote = fetchRemoteVersionSilent()
            if (remote == null) {
                _state.update {
                    it.copy(
                        isCheckingManual = false,
                        manualStatusMessage = "No signal — try again when online",
                    )
                }
                return@launch
            }
            // 2 is the version code of this build.
            if (isNewerVersion(remote.versionCode, 2)) {
                // Resets dismissedBannerThisSession so that a banner hidden earlier reappears when
                // an explicit check finds an update.
                _state.update {
                    it.copy(
                        availableUpdate = remote,
                        dismissedBannerThisSession = false,
                        isCheckingManual = false,
                        manualStatusMessage = null,
                    )
                }
            } else {
                // Clearing availableUpdate hides a banner left from an earlier result.
                _state.update {
                    it.copy(
                        availableUpdate = null,
                        isCheckingManual = false,
                        manualStatusMessage = "You're on the latest version (2.0.0-beta.1)",
                    )
                }
            }
        }
    }

    fun dismissBanner() {
        _state.update { it.copy(dismissedBannerThisSession = true) }
    }

    fun dismissInstallPermissionDialog() {
        _state.update { it.copy(needsInstallPermissionDialog = false) }
    }

    /**
     * Downloads the APK (streaming + progress) then launches the package installer.
     */
    fun startDownloadAndInstall() {
        // There is nothing to download until a check has stored availableUpdate.
        val info = _state.value.availableUpdate ?: return
        if (_state.value.isDownloading) return
        // Reuses a file already downloaded in this session, as long as it still exists and is
        // non-empty, and goes straight to the install step.
        val existingApk = _state.value.readyApkFile
        if (existingApk != null && existingApk.exists() && existingApk.length() > 0L) {
            triggerInstallOrAskPermission(existingApk)
            return
        }

        // Set before launching, so a second tap sees isDownloading and returns at the check above.
        _state.update { it.copy(isDownloading = true, downloadProgressPercent = 0, downloadError = null) }
        scope.launch {
            val apk = downloadApkToCache(info.apkUrl)
            if (apk == null) {
                _state.update {
                    it.copy(
                        isDownloading = false,
                        downloadError = "Download paused — check your connection and try again.",
                    )
                }
                return@launch
            }
            // Progress reaches 100 only here, after the file has been renamed into place;
            // downloadApkToCache caps its own updates at 99.
            _state.update {
                it.copy(
                    isDownloading = false,
                    downloadProgressPercent = 100,
                    readyApkFile = apk,
                )
            }
            // readyApkFile stays set, so after a permission detour the install can be retried
            // without downloading again.
            triggerInstallOrAskPermission(apk)
        }
    }

    fun openUnknownSourcesSettings() {
        // Closes the permission dialog before leaving the app, so it isn't still showing on
        // return; retryInstallIfPermitted then carries on.
        _state.update { it.copy(needsInstallPermissionDialog = false) }
        // Opens this app's own unknown-sources settings page. runCatching swallows the exception
        // if no activity can handle the intent.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { appContext.startActivity(intent) }
    }

    /**
     * Call from screens that resume after the user returns from Unknown Sources settings.
     */
    fun retryInstallIfPermitted() {
        val apk = _state.value.readyApkFile ?: return
        // If permission is still missing, nothing happens and the user has to tap update again to
        // see the dialog.
        if (!apk.exists()) return
        if (canInstallPackages()) {
            _state.update { it.copy(needsInstallPermissionDialog = false) }
            launchSystemPackageInstaller(apk)
        }
    }

    private fun triggerInstallOrAskPermission(apkFile: File) {
        // Without permission, the flag asks the UI for a dialog that leads to
        // openUnknownSourcesSettings.
        if (canInstallPackages()) {
            launchSystemPackageInstaller(apkFile)
        } else {
            _state.update { it.copy(needsInstallPermissionDialog = true) }
        }
    }

    private fun canInstallPackages(): Boolean =
        appContext.packageManager.canRequestPackageInstalls()

    private fun launchSystemPackageInstaller(apkFile: File) {
        runCatching {
            // The authority must match a FileProvider declared with a path covering the updates
            // directory; otherwise getUriForFile throws and the onFailure branch sets an error.
            val uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                apkFile,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the activity is started from a non-activity Context.
                // READ_URI_PERMISSION lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            appContext.startActivity(intent)
        }.onFailure {
            _state.update {
                it.copy(downloadError = "Could not open installer — please try again.")
            }
        }
    }

    private fun cleanupOldUpdateApks() {
        runCatching {
            val dir = File(appContext.cacheDir, UPDATES_DIR_NAME)
            // This return leaves cleanupOldUpdateApks itself when there is no updates directory.
            if (!dir.exists() || !dir.isDirectory) return
            // Deletes finished APKs and .part leftovers from interrupted downloads; failed deletes
            // are ignored.
            dir.listFiles()?.forEach { f ->
                if (f.name.endsWith(".apk", ignoreCase = true) ||
                    f.name.endsWith(".part", ignoreCase = true)
                ) {
                    f.delete()
                }
            }
        }
    }

    private fun fetchRemoteVersionSilent(): AppUpdateInfo? {
        return runCatching {
            val request = Request.Builder()
                .url(VERSION_JSON_URL)
                .header("User-Agent", "HitchNav-Android/2.0 (+https://updates.example)")
                .get()
                .build()
            // The early return exits fetchRemoteVersionSilent with null, and use still closes the
            // response on the way out.
            checkClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body becomes an empty string, which JSONObject rejects, so
                // parseVersionJson yields null.
                val body = response.body?.string().orEmpty()
                parseVersionJson(body)
            }
        }.getOrNull()
    }

    private fun downloadApkToCache(apkUrl: String): File? = runCatching {
        val dir = File(appContext.cacheDir, UPDATES_DIR_NAME).apply { mkdirs() }
        val out = File(dir, UPDATE_APK_FILENAME)
        val tmp = File(dir, "${UPDATE_APK_FILENAME}.part")
        // Removes both files first, so a leftover partial download is never appended to or
        // mistaken for a finished one.
        if (tmp.exists()) tmp.delete()
        if (out.exists()) out.delete()

        val request = Request.Builder()
            .url(apkUrl)
            .header("User-Agent", "HitchNav-Android/2.0 (+https://updates.example)")
            .get()
            .build()

        // Any exception during the request or while streaming is caught by the outer runCatching
        // and ends as a null result.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            val contentLength = body.contentLength()
            body.byteStream().use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(16_384)
                    var downloaded = 0L
                    var lastPercent = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        downloaded += read.toLong()
                        if (contentLength > 0L) {
                            // Capped at 99 until the file has been moved into place.
                            val pct = ((downloaded * 100L) / contentLength).toInt().coerceIn(0, 99)
                            // Only changed percentages are published, so a large file read in 16
                            // KiB chunks sends about one hundred updates instead of thousands. For
                            // example, downloaded=8_000_000 with contentLength=16_000_000 gives
                            // 50.
                            if (pct != lastPercent) {
                                lastPercent = pct
                                _state.update { s -> s.copy(downloadProgressPercent = pct) }
                            }
                        }
                    }
                    output.flush()
                }
            }
        }

        // The file is written as .part and renamed afterwards, so out only exists as a complete,
        // non-empty file. An empty file or a failed rename counts as a failed download.
        if (!tmp.exists() || tmp.length() <= 0L) return@runCatching null
        if (!tmp.renameTo(out)) return@runCatching null
        out
    }.getOrNull()

    companion object {
        const val VERSION_JSON_URL = "https://updates.example/version.json"
        const val UPDATES_DIR_NAME = "updates"
        const val UPDATE_APK_FILENAME = "hitchnav-update.apk"

        // Plain integer comparison: equal version codes are not treated as an update.
        fun isNewerVersion(remoteVersionCode: Int, currentVersionCode: Int): Boolean =
            remoteVersionCode > currentVersionCode

        fun parseVersionJson(rawJson: String): AppUpdateInfo? =
            runCatching {
                // Malformed JSON throws here, and runCatching turns the exception into null.
                val obj = JSONObject(rawJson)
                val versionCode = obj.optInt("versionCode", -1)
                val versionName = obj.optString("versionName", "").trim()
                val apkUrl = obj.optString("apkUrl", "").trim()
                val whatsNew = obj.optString("whatsNew", "").trim()
                if (versionCode <= 0 || versionName.isEmpty() || !apkUrl.startsWith("https://")) return null
                AppUpdateInfo(
                    versionCode = versionCode,
                    versionName = versionName,
                    apkUrl = apkUrl,
                    whatsNew = whatsNew.ifEmpty { "Bug fixes and improvements." },
                )
            }.getOrNull()
    }
}
