package studio.calvaro.hitchnav.core.dialogue

/** Eén optie die de cockpit kan presenteren. */
data class DialogueCandidate(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val town: String = "",
    val distanceKm: Double? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    /** Optionele detailtekst. */
    val detailsText: String = "",
)
