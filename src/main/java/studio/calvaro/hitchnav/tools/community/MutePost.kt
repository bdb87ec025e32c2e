/*
 * Callback that mutes a single post, identified by its postId, through CommunityManager.
 */
package studio.calvaro.hitchnav.tools.community

import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.TelegraphPostItem

internal class MutePost(
    val communityManager: CommunityManager,

    val post: TelegraphPostItem
) : () -> Unit {

    override fun invoke() {
        // Runs directly on the caller's thread; no coroutine is launched.
        communityManager.muteTelegraphPost(post.postId)
    }
}
