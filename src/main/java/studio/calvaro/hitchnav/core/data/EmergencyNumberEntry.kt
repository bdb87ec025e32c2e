/*
 * One emergency contact for a state; notes may be null.
 */
package studio.calvaro.hitchnav.core.data

data class EmergencyNumberEntry(
    val state: String,
    val serviceName: String,
    val phone: String,
    val category: String,
    val notes: String?
)
