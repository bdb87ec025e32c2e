/*
 * Detected carrier result: carrier and brand may be null, but both labels are always present.
 */
package studio.calvaro.hitchnav.tools.nav

import studio.calvaro.hitchnav.core.data.MobileCarrier

data class DetectedPhoneCarrier(
    val carrier: MobileCarrier?,
    val brandName: String?,
    val spokenLabel: String,
    val shortLabel: String,
)
