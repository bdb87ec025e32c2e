/*
 * Outcome of one guardian API call; statusCode -1 means no HTTP response arrived.
 */
package studio.calvaro.hitchnav.core.guardian

data class GuardianApiResult(
    val ok: Boolean,
    val statusCode: Int,
    val errorMessage: String? = null
)
