/*
 * The Bush Telegraph board: official system messages, then the posts of the cells around the fix
 * with their replies beneath them. A post can be replied to, muted or flagged (flagging mutes it
 * and reloads the board), and new posts and replies are written in the composer at the top. Turned
 * off, the screen asks first with the enable dialog. A failed load keeps the last board with an
 * offline banner.
 */
package studio.calvaro.hitchnav.tools.community

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.community.TelegraphCategory
import studio.calvaro.hitchnav.core.community.TelegraphPostItem
import studio.calvaro.hitchnav.core.community.TelegraphPostResult
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

@Composable
fun BushTelegraphScreen(
    communityState: CommunitySettingsState,
    telemetry: GpsFrame?,
    communityManager: CommunityManager,
    onBack: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val systemMessages = remember { mutableStateOf(SystemMessageStore.getActiveMessages(context)) }
    val posts = remember { mutableStateOf(emptyList<TelegraphPostItem>()) }
    val offlineBanner = remember { mutableStateOf<String?>(null) }
    val replyTarget = remember { mutableStateOf<TelegraphPostItem?>(null) }
    var message by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(TelegraphCategory.ROAD) }
    var postNotice by remember { mutableStateOf<String?>(null) }
    var posting by remember { mutableStateOf(false) }

    LaunchedEffect(communityState.bushTelegraphEnabled, telemetry != null) {
        if (communityState.bushTelegraphEnabled) {
            refreshBoard(scope, telemetry, context, systemMessages, communityManager, posts, offlineBanner)
        }
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar("Bush Telegraph", onBack)
        if (!communityState.bushTelegraphEnabled) {
            BushTelegraphEnableDialog(onEnable = { communityManager.setBushTelegraphEnabled(true) }, onDismiss = onBack)
            return@Column
        }
        val topLevel = posts.value.filter { it.parentId == null }
        val repliesByParent = posts.value.filter { it.parentId != null }.groupBy { it.parentId }
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            offlineBanner.value?.let { banner -> item { Text(banner, color = colors.warnText) } }
            items(systemMessages.value, key = { "sys-" + it.id }) { notice ->
                OfficialSystemMessageCard(notice, DismissNotice(context, notice, systemMessages)) { url ->
                    OpenSafeUrl(this, context)(url)
                }
            }
            item {
                HitchCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TelegraphCategory.entries.forEach { entry ->
                            AntennaChipButton(entry.label, entry == category, { category = entry })
                        }
                    }
                    replyTarget.value?.let { target ->
                        Row {
                            Text("Replying to ${target.handle}", color = colors.textSecondary)
                            TextButton(onClick = { replyTarget.value = null }) { Text("Cancel reply") }
                        }
                    }
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it },
                        placeholder = { Text("Road tip, mechanic, camp water or question") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    HitchPrimaryButton(
                        text = if (replyTarget.value != null) "REPLY" else "POST",
                        enabled = telemetry != null && message.isNotBlank() && !posting,
                        onClick = {
                            if (posting) return@HitchPrimaryButton
                            val fix = telemetry ?: return@HitchPrimaryButton
                            posting = true
                            scope.launch {
                                val result = communityManager.postTelegraph(
                                    fix.latitude,
                                    fix.longitude,
                                    String.format(Locale.US, "%.2f, %.2f", fix.latitude, fix.longitude),
                                    category,
                                    message.trim(),
                                    replyTarget.value?.postId,
                                )
                                postNotice = when (result) {
                                    is TelegraphPostResult.Published -> {
                                        message = ""
                                        replyTarget.value = null
                                        null
                                    }
                                    is TelegraphPostResult.NeedsSoftening -> "Keep it friendly, maybe: ${result.suggestion}"
                                    is TelegraphPostResult.Error -> result.message
                                }
                                refreshBoard(scope, telemetry, context, systemMessages, communityManager, posts, offlineBanner)
                            }.invokeOnCompletion { posting = false }
                        },
                    )
                    postNotice?.let { Text(it, color = colors.warnText) }
                }
            }
            if (topLevel.isEmpty()) {
                item { Text("No posts around here yet.", color = colors.textSecondary) }
            }
            items(topLevel, key = { it.postId }) { post ->
                HitchCard {
                    TelegraphPostCardBody(post)
                    repliesByParent[post.postId].orEmpty().forEach { reply ->
                        Column(Modifier.padding(start = 16.dp)) { TelegraphPostCardBody(reply) }
                    }
                    Row {
                        TextButton(onClick = SetReplyTarget(post, replyTarget)) { Text("Reply") }
                        TextButton(onClick = MutePost(communityManager, post)) { Text("Mute") }
                        TextButton(
                            onClick = FlagAndRefresh(
                                scope, communityManager, post, telemetry, context, systemMessages, posts, offlineBanner,
                            ),
                        ) { Text("Flag") }
                    }
                }
            }
        }
    }
}

/**
 * Reloads the board: the system messages (synced when due) and the posts around the fix. A failed
 * load keeps the posts shown and says the board is offline.
 */
internal suspend fun refreshBoard(
    scope: CoroutineScope,
    gpsFix: GpsFrame?,
    context: Context,
    systemMessagesDelegate: MutableState<List<SystemMessageItem>>,
    communityManager: CommunityManager,
    postsDelegate: MutableState<List<TelegraphPostItem>>,
    offlineBannerDelegate: MutableState<String?>,
) {
    SystemMessageStore.syncIfDue(context)
    systemMessagesDelegate.value = SystemMessageStore.getActiveMessages(context)
    if (gpsFix == null) {
        offlineBannerDelegate.value = "Waiting for a GPS fix to load the board around you."
        return
    }
    communityManager.loadTelegraphPosts(gpsFix.latitude, gpsFix.longitude)
        .onSuccess {
            postsDelegate.value = it
            offlineBannerDelegate.value = null
        }
        .onFailure { offlineBannerDelegate.value = "Offline: showing the last board loaded." }
}

@Composable
internal fun TelegraphPostCardBody(post: TelegraphPostItem) {
    val colors = HitchNavTheme.colors
    Text("${post.category.label} · ${post.handle} · ${post.areaLabel}", style = MaterialTheme.typography.labelMedium, color = colors.sectionLabel)
    Text(post.message, color = colors.textPrimary)
}

@Composable
internal fun OfficialSystemMessageCard(notice: SystemMessageItem, onDismiss: () -> Unit, onOpenUrl: (String) -> Unit) {
    val colors = HitchNavTheme.colors
    HitchCard {
        Text(notice.title, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
        Text(notice.body, color = colors.textSecondary)
        Row {
            notice.actionUrl?.let { url -> TextButton(onClick = { onOpenUrl(url) }) { Text(notice.actionLabel ?: "Open") } }
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}
