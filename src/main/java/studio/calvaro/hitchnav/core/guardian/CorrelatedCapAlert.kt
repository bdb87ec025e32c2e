/*
 * Pairs a BomCapAlert with its geometry source, action level, plain advice and an optional
 * matching road closure.
 */
package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.data.AlertGeometrySource
import studio.calvaro.hitchnav.core.data.BomCapAlert

data class CorrelatedCapAlert(
    val alert: BomCapAlert,
    val geometrySource: AlertGeometrySource,
    val actionLevel: AlertActionLevel,
    val matchedRoadClosure: ActiveRoadClosure? = null,
    val plainAdvice: String,
)
