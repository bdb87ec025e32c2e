/*
 * Lists what tapping the rig pill does. RigPillLabelResolver picks one action per pill, and
 * OPEN_RIG_SWITCHER replaces that choice whenever more than one vehicle is saved.
 */
package studio.calvaro.hitchnav.tools.garage

enum class RigPillAction {
    /** Navigate to the Garage screen. */
    OPEN_GARAGE,
    /** Toggle towing-solo state in place. */
    TOGGLE_TOW_SOLO,
    /** Open the Mode Picker.
     *  Used when the active rig has RigPreset.MOTORHOME_FLAT_TOW — that
     *  preset has 3 driving modes, so a single tap opens the picker
     *  rather than a binary toggle. */
    OPEN_MODE_PICKER,
    /** Open the Rig Switcher.
     *  Used when more than one vehicle is saved. */
    OPEN_RIG_SWITCHER,
}
