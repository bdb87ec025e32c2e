/*
 * Suspending string storage and lookup for tile metadata, by key.
 */
package studio.calvaro.hitchnav.core.data

/** Key-value persistence for tile metadata. */
interface TileMetadataStore {
    suspend fun putValue(key: String, value: String)
    suspend fun getValue(key: String): String?
}
