/*
 * Decides whether the map camera keeps following after a move, ending follow mode only when the
 * move reason is a gesture.
 */
package studio.calvaro.hitchnav.tools.map

object CameraFollowPolicy {
    const val REASON_API_GESTURE: Int = 1
    const val REASON_DEVELOPER_ANIMATION: Int = 2
    const val REASON_API_ANIMATION: Int = 3

    fun shouldKeepFollowing(
        currentFollow: Boolean,
        moveReason: Int
    ): Boolean {
        return when (moveReason) {
            // Any other reason, including unlisted codes, keeps the current follow state
            // unchanged.
            REASON_API_GESTURE -> false
            else -> currentFollow
        }
    }
}
