/*
 * Delegates radar frame cache pruning to the weather risk coordinator.
 */
package studio.calvaro.hitchnav.tools.weather

import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator

internal suspend fun pruneRadarCacheEffect(coordinator: WeatherRiskCoordinator) = coordinator.pruneRadarFrameCache()
