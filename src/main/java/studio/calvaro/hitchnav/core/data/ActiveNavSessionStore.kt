/*
 * Save, load and clear operations for one active navigation session record; load may return null.
 */
package studio.calvaro.hitchnav.core.data

interface ActiveNavSessionStore {
    fun saveActiveNavSession(record: ActiveNavSessionRecord)
    fun loadActiveNavSession(): ActiveNavSessionRecord?
    fun clearActiveNavSession()
}
