/*
 * Keeps one persisted deck state per category in a hash map, with every load, save and clear done
 * under a single lock so calls from different threads never interleave; a later save for a
 * category replaces the earlier one, and all state ends with the instance.
 */
package studio.calvaro.hitchnav.core.voice

/** Thread-safe in-memory [PersonaDeckStore]. */
class InMemoryPersonaDeckStore : PersonaDeckStore {
    private val lock = Any()
    private val store = HashMap<PersonaCategory, PersistedDeckState>()
    override fun load(category: PersonaCategory): PersistedDeckState? = synchronized(lock) { store[category] }
    override fun save(category: PersonaCategory, state: PersistedDeckState) { synchronized(lock) { store[category] = state } }
    override fun clearAll() { synchronized(lock) { store.clear() } }
}
