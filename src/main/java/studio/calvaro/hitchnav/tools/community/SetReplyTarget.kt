/*
 * Callback that marks one post as the reply target by storing it in shared state.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState

import studio.calvaro.hitchnav.core.community.TelegraphPostItem

internal class SetReplyTarget(
    val post: TelegraphPostItem,

    val replyTargetDelegate: MutableState<TelegraphPostItem?>
) : () -> Unit {

    override fun invoke() {
        // Overwrites any earlier target.
        replyTargetDelegate.value = post
    }
}
