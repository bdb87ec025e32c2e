/*
 * Holds fixed Compose text snippets as shared lambda values, so each label is built once and
 * reused on every recomposition. Entries with a RowScope receiver fit row-scoped content slots
 * such as Material button content, and the receiverless ones fit plain content slots such as field
 * labels or titles. None reads state or parameters, so their output never changes.
 */
package studio.calvaro.hitchnav.tools.roadside

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$RoadsideAssistanceScreenKt` {
    /**
     * Medium weight sets these two action labels apart from the plain labels below.
     */
    internal val `lambda$-1623137141`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy Location",
            fontWeight = FontWeight.Medium
        )
    }

    internal val `lambda$-313733964`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Send Location SMS",
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Takes its size from the theme's bodyLarge style and adds bold weight, which makes this the
     * most prominent label here.
     */
    internal val `lambda$273401447`: @Composable RowScope.() -> Unit = {
        Text(
            text = "CALL 000 (TRIPLE ZERO)",
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$730953101`: @Composable () -> Unit = {
        Text(
            text = "My Roadside Cover",
        )
    }

    internal val `lambda$-1657940130`: @Composable () -> Unit = {
        Text(
            text = "Provider / Club Name",
        )
    }

    internal val `lambda$467988757`: @Composable () -> Unit = {
        Text(
            text = "Breakdown Phone Number",
        )
    }

    internal val `lambda$525971030`: @Composable () -> Unit = {
        Text(
            text = "Membership / Policy Number",
        )
    }

    internal val `lambda$1567356153`: @Composable () -> Unit = {
        Text(
            text = "Tow Rego",
        )
    }

    internal val `lambda$227157168`: @Composable () -> Unit = {
        Text(
            text = "Van Rego",
        )
    }

    internal val `lambda$583953303`: @Composable () -> Unit = {
        Text(
            text = "Notes (coverage tier, excess, etc.)",
        )
    }

    /**
     * Save and Cancel set no style of their own, so they inherit the surrounding text style.
     */
    internal val `lambda$516698233`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
        )
    }

    internal val `lambda$1841030344`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }
}
