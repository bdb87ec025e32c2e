/*
 * Holds a person's emergency medical and contact details as strings that default to blank. It
 * derives a check for whether any detail is filled in and a one-line summary.
 */
package studio.calvaro.hitchnav.core.guardian

data class IceMedicalProfile(
    val fullName: String = "",
    val yearOfBirth: String = "",
    val bloodType: String = "",
    val conditions: String = "",
    val medications: String = "",
    val onBloodThinners: Boolean = false,
    val allergies: String = "",
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
    val emergencyContactEmail: String = "",
    val showOnLockScreen: Boolean = false
) {
    /**
     * True when any field except yearOfBirth, emergencyContactEmail and showOnLockScreen is set.
     * Whitespace-only strings count as empty.
     */
    val hasAnyMedicalOrContactInfo: Boolean
        get() = fullName.isNotBlank() ||
            bloodType.isNotBlank() ||
            conditions.isNotBlank() ||
            medications.isNotBlank() ||
            onBloodThinners ||
            allergies.isNotBlank() ||
            emergencyContactName.isNotBlank() ||
            emergencyContactPhone.isNotBlank()

    /**
     * Joins the non-blank parts with " | " in a fixed order, so a name of Ann and blood type O+
     * give "Ann | Blood O+". Medications and contacts are left out, and an empty profile gives "".
     */
    fun toCompactSummary(): String = buildList {
        if (fullName.isNotBlank()) add(fullName)
        if (yearOfBirth.isNotBlank()) add("YOB $yearOfBirth")
        if (bloodType.isNotBlank()) add("Blood $bloodType")
        if (onBloodThinners) add("ON BLOOD THINNERS")
        if (allergies.isNotBlank()) add("Allergies: $allergies")
        if (conditions.isNotBlank()) add("Conditions: $conditions")
    }.joinToString(separator = " | ")
}
