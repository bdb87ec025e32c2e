/*
 * Binds one store and one session record into a callable object that saves that record each time
 * it is invoked.
 */
package studio.calvaro.hitchnav.tools.nav

import studio.calvaro.hitchnav.core.data.ActiveNavSessionRecord
import studio.calvaro.hitchnav.core.data.ActiveNavSessionStore

internal class PersistActiveNavSession(
    private val store: ActiveNavSessionStore,
    private val record: ActiveNavSessionRecord
) {
    /**
     * Returns nothing, so callers cannot tell whether the save succeeded.
     */
    operator fun invoke() {
        // Any failure while saving is caught and discarded.
        runCatching { store.saveActiveNavSession(record) }
    }
}
