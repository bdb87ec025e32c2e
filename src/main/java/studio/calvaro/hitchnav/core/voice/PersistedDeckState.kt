package studio.calvaro.hitchnav.core.voice

/** State returned by [PersonaDeckStore.load]. */
data class PersistedDeckState(
    val remainingIndices: List<Int>,
    val lastIndex: Int?,
    val poolSize: Int,
)
