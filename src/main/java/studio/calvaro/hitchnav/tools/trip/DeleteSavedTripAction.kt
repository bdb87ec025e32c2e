/*
 * A no-argument action that deletes a saved trip through the repository when invoked, passing only
 * the trip's id.
 */
package studio.calvaro.hitchnav.tools.trip

internal class DeleteSavedTripAction(
    private val tripPlannerRepository: TripPlannerRepository,
    private val saved: SavedTripSummary,
) : () -> Unit {
    override fun invoke() { tripPlannerRepository.deleteSavedTrip(saved.id) }
}
