/*
 * Supplies the WKB bytes for one coverage grid cell, by profile and grid coordinates.
 */
package studio.calvaro.hitchnav.tools.coverage

interface CoverageCellSource {
    fun fetchCellWkb(profile: String, gridX: Int, gridY: Int): Pair<ByteArray, Boolean>?
}
