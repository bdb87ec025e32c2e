/*
 * Callback that flags a post and then reloads the board, both inside one coroutine on the given
 * scope. Because both steps share one launch, the refresh starts only after the flag call returns.
 * The message, post and offline-banner states are passed to refreshBoard to update.
 */
package studio.calvaro.hitchnav.tools.community

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.TelegraphPostItem
import studio.calvaro.hitchnav.core.location.GpsFrame

internal class FlagAndRefresh(
    val scope: CoroutineScope,

    val communityManager: CommunityManager,

    val post: TelegraphPostItem,

    val gpsFix: GpsFrame?,

    val context: Context,

    val systemMessagesDelegate: MutableState<List<SystemMessageItem>>,

    val postsDelegate: MutableState<List<TelegraphPostItem>>,

    val offlineBannerDelegate: MutableState<String?>
) : () -> Unit {

    // The flag result is ignored; the board is refreshed either way.
    override fun invoke() {
        // invoke returns at once; cancelling the scope can stop the flag or the refresh.
        scope.launch {
            communityManager.flagTelegraphPost(post.postId)
            // gpsFix may be null and is passed through unchanged, along with the same scope.
            refreshBoard(
                scope,
                gpsFix,
                context,
                systemMessagesDelegate,
                communityManager,
                postsDelegate,
                offlineBannerDelegate
            )
        }
    }
}
