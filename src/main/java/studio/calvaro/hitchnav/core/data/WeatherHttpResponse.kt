/*
 * Carries a weather request's HTTP status plus optional body and ETag.
 */
package studio.calvaro.hitchnav.core.data

data class WeatherHttpResponse(
    val statusCode: Int,
    val body: String? = null,
    val etag: String? = null,
)
