/*
 * Holds the immutable state of app update checking, downloading and install prompting; the
 * defaults describe the idle state.
 */
package studio.calvaro.hitchnav.core.data

import java.io.File

/**
 * All fields are vals, so each change builds a new instance with copy().
 */
data class AppUpdateUiState(
    val availableUpdate: AppUpdateInfo? = null,
    val dismissedBannerThisSession: Boolean = false,
    val isCheckingManual: Boolean = false,
    val manualStatusMessage: String? = null,
    val isDownloading: Boolean = false,
    val downloadProgressPercent: Int = 0,
    val downloadError: String? = null,
    val readyApkFile: File? = null,
    val needsInstallPermissionDialog: Boolean = false
)
