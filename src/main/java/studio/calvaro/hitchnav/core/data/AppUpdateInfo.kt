/*
 * Update description: version code and name, APK download URL and what's-new text.
 */
package studio.calvaro.hitchnav.core.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val whatsNew: String
)
