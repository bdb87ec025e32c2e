/*
 * Callback that dismisses one system notice through SystemMessageStore, then publishes the store's
 * remaining active messages into shared Compose state.
 */
package studio.calvaro.hitchnav.tools.community

import android.content.Context

import androidx.compose.runtime.MutableState

internal class DismissNotice(
    val context: Context,

    val notice: SystemMessageItem,

    val systemMessagesDelegate: MutableState<List<SystemMessageItem>>
) : () -> Unit {

    // Dismisses the notice and reloads the list of still active messages.
    override fun invoke() {
        SystemMessageStore.dismissMessage(context, notice.id)
        // Reading back from the store after dismissing drops the notice from the list.
        systemMessagesDelegate.value = SystemMessageStore.getActiveMessages(context)
    }
}
