/*
 * Adapts AppDatabase's metadata key-value calls to TileMetadataStore, passing each suspend get and
 * put straight through.
 */
package studio.calvaro.hitchnav.core.data

class AppDatabaseMetadataStore(
    private val appDatabase: AppDatabase
) : TileMetadataStore {

    override suspend fun getValue(key: String): String? {
        return appDatabase.getMetaValue(key)
    }

    override suspend fun putValue(key: String, value: String) {
        appDatabase.putMetaValue(key, value)
    }
}
