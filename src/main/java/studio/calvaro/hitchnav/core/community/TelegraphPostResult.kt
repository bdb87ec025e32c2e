/*
 * Closed set of posting outcomes: published with an id, a suggestion to soften, or an error
 * message.
 */
package studio.calvaro.hitchnav.core.community

sealed class TelegraphPostResult {
    data class Published(val postId: String) : TelegraphPostResult()
    data class NeedsSoftening(val suggestion: String) : TelegraphPostResult()
    data class Error(val message: String) : TelegraphPostResult()
}
