/*
 * Flags a radar product as failed, keyed by its productId; repeat calls change nothing.
 */
package studio.calvaro.hitchnav.tools.weather

import studio.calvaro.hitchnav.core.data.RadarCoverageSite

internal fun markProductFailed(
    failedProductIds: MutableMap<String, Boolean>,
    site: RadarCoverageSite
) {
    failedProductIds[site.productId] = true
}
