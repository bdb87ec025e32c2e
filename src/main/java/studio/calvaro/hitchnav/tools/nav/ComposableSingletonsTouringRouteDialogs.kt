/*
 * Holds composable lambda instances with fixed bold text labels for the touring route dialogs, so
 * each label lambda is created once and then reused wherever it is passed. Each instance comes
 * from composableLambdaInstance with its own integer key and false as the tracking flag.
 */
package studio.calvaro.hitchnav.tools.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Compose lambda instances used by the touring route dialogs.
 */
object ComposableSingletonsTouringRouteDialogs {

    /**
     * The RowScope parameter is ignored, and only the bold label text is emitted, as in a button
     * content slot.
     */
    internal val lambda_356537474 = androidx.compose.runtime.internal.composableLambdaInstance(
        356537474, false
    ) @Composable { _: RowScope -> Text("Find Camp", fontWeight = FontWeight.Bold) }

    internal val lambda_1729376529 = androidx.compose.runtime.internal.composableLambdaInstance(
        1729376529, false
    ) @Composable { _: RowScope -> Text("Drive On", fontWeight = FontWeight.Bold) }

    /**
     * Takes no scope, so it fits a plain slot such as a dialog title, styled titleLarge and bold.
     */
    internal val lambda_97035414 = androidx.compose.runtime.internal.composableLambdaInstance(
        97035414, false
    ) @Composable {
        Text(
            "Overnight Stop Along the Way?",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * Same text as lambda_1729376529, but a separate instance under its own key.
     */
    internal val lambda_1914950517 =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1914950517,
            false,
        ) @Composable { _: RowScope -> Text("Drive On", fontWeight = FontWeight.Bold) }

    internal val lambda_621965658 = androidx.compose.runtime.internal.composableLambdaInstance(
        -621965658, false
    ) @Composable { _: RowScope -> Text("Close", fontWeight = FontWeight.Bold) }

}
