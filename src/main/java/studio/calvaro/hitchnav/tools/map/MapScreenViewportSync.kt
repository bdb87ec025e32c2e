/*
 * Copies the layout's compact-landscape and split-pane flags into shared map-screen state.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.ui.theme.HitchLayoutMetrics

internal fun mapScreenViewportSync(
    mutableStates: MapScreenMutableStates,
    layout: HitchLayoutMetrics
) {
    mutableStates.isCompactLandscapeViewport.value = layout.isCompactLandscape
    mutableStates.isSplitPaneViewport.value = layout.useSplitPane
}
