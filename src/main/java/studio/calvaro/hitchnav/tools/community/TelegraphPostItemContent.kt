/*
 * Builds one row of a lazy list of telegraph posts: invoke takes the item scope, the row position,
 * a g_2 and an Int bitmask, reads the post at that position and wraps a TelegraphPostCardBody in
 * HitchCard. The bitmask handling matches SystemMessageItemContent: the scope and index bits are
 * filled first, and then F decides between composing the row and calling only C. All twelve fields
 * pass unchanged into TelegraphPostCardBody. A field added to this class must also be threaded
 * through there, or the card body will not see it. X before the card is paired with M after it.
 */
package studio.calvaro.hitchnav.tools.community

import android.content.Context
import androidx.compose.foundation.lazy.b_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.y_2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.c_2
import kotlinx.coroutines.h_2
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.TelegraphPostItem
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.components.HitchNavButtonsAndCardsKt
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavShapeTokens

class TelegraphPostItemContent(
    private val items: List<TelegraphPostItem>,
    private val colors: HitchNavExtendedColors,
    private val repliesByParent: Map<String, List<TelegraphReplyItem>>,
    private val shapes: HitchNavShapeTokens,
    private val communityManager: CommunityManager,
    private val scope: h_2,
    private val context: Context,
    private val gpsFix: GpsFrame?,
    private val replyTargetDelegate: y_2,
    private val systemMessagesDelegate: y_2,
    private val postsDelegate: y_2,
    private val offlineBannerDelegate: y_2
) : c_2<b_2, Int, g_2, Int, Unit> {
    override fun invoke(p1: b_2, p2: Int, p3: g_2, p4: Int) {


        var changed: Int
        val index: Int
        val itemScope: b_2
        var composer: g_2

        itemScope = p1
        index = p2
        composer = p3
        changed = p4
        androidx.compose.runtime.h_2.d(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma"
        )

        var changed1 = changed

        // Compare the item scope and index only when the caller has not already marked them.
        if ((changed1 and 6) == 0) {
            changed1 = changed1 or if (composer.W(itemScope))
                4
            else
                2
        }
        // If h returns true for index, 32 is set; otherwise 16 is set. This block is skipped only
        // when the caller already set bit 16 or 32.
        if ((changed1 and 48) == 0) {
            changed1 = changed1 or if (composer.h(index))
                32
            else
                16
        }
        // This argument is false only when the masked bits equal 146 (128, 16 and 2 set, bit 1
        // clear). With p4 = 0 and W and h both false, changed1 is 18, and true is passed.
        if (composer.F(
                (changed1 and 147) != 146,
                changed1 and 1
        )
        ) {
            if (androidx.compose.runtime.h_2.c())
                // This call and g() at the end share the same c() guard, so the two stay paired.
                androidx.compose.runtime.h_2.h(
                    802480018,
                    changed1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            // An index outside items throws here, before the card is built.
            val post =
                items[index]
            composer.X(-1933133263)
            androidx.compose.runtime.h_2.d(
                composer,
                "CN(post)*308@14187L2471,308@14177L2481:BushTelegraphScreen.kt#cgq7me"
            )
            val payload =
                post
            // A new TelegraphPostCardBody is constructed on every pass through this branch. Unlike
            // the callbacks in SystemMessageItemContent, nothing is read back through f or stored
            // through N. The four leading nulls are left for HitchCard to handle.
            HitchNavButtonsAndCardsKt.HitchCard__f0jA2E(
                null,
                null,
                null,
                null,
                androidx.compose.runtime.internal.b_2.c(
                    -42976630,
                    true,
                    TelegraphPostCardBody(
                        post = payload,
                        colors = colors,
                        repliesByParent = repliesByParent,
                        shapes = shapes,
                        communityManager = communityManager,
                        scope = scope,
                        context = context,
                        gpsFix = gpsFix,
                        replyTargetDelegate = replyTargetDelegate,
                        systemMessagesDelegate = systemMessagesDelegate,
                        postsDelegate = postsDelegate,
                        offlineBannerDelegate = offlineBannerDelegate
                    ),
                    composer,
                    54
                )
                        as Function3<*, *, *, *>,
                composer,
                24576,
                15
            )
            composer.M()
            if (androidx.compose.runtime.h_2.c())
                androidx.compose.runtime.h_2.g()
        } else {
            // This branch runs when F returns false: the post is not read and HitchCard is not
            // called.
            composer.C()
        }
    }
}
