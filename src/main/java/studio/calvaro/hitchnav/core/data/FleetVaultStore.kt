/*
 * Store that wipes partition B in one step and returns how many fleet vehicles were kept.
 */
package studio.calvaro.hitchnav.core.data

interface FleetVaultStore {
    fun wipePartitionBAtomic(): Int
}
