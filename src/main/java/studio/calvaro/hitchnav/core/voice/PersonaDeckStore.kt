package studio.calvaro.hitchnav.core.voice

/**
 * Persistence contract for the persona-walk deck state.
 */
interface PersonaDeckStore {

    /**
     * Read the persisted bag state for [category].
     */
    fun load(category: PersonaCategory): PersistedDeckState?

    /**
     * Persist the deck state for [category].
     */
    fun save(category: PersonaCategory, state: PersistedDeckState)

    /**
     * Clear all deck state for all categories.
     */
    fun clearAll()
}
