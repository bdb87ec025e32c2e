package studio.calvaro.hitchnav.core.voice.memory

/** User-remembered place with coordinates and a short note. */
data class PersonalPlace(
    val alias: String,
    val normalizedAlias: String,
    val displayName: String,
    val lat: Double,
    val lon: Double,
    val notes: String,
    val updatedAtMs: Long,
)
