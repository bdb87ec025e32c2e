/*
 * A no-argument action that loads one saved trip through the repository when invoked.
 */
package studio.calvaro.hitchnav.tools.trip

internal class LoadSavedTripAction(
    private val tripPlannerRepository: TripPlannerRepository,
    private val saved: SavedTripSummary,
) : () -> Unit {
    override fun invoke() { tripPlannerRepository.loadSavedTrip(saved) }
}
