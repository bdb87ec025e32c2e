/*
 * Describes one system notice: its text and severity, plus an optional action and optional version
 * and expiry limits.
 */
package studio.calvaro.hitchnav.tools.community

data class SystemMessageItem(
    val id: String,
    val title: String,
    val body: String,
    val severity: SystemMessageSeverity,
    val actionLabel: String? = null,
    val actionUrl: String? = null,
    val maxAppVersionCode: Int? = null,
    val expiresAt: Long? = null,
    val createdAt: Long,
)
