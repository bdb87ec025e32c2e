/*
 * Fixed screen text for empty garage, logbook, favourites and discounts lists, plus the offline
 * banner, all written in Hitch's voice.
 */
package studio.calvaro.hitchnav.core.voice

object HitchUiCopy {

    const val GARAGE_EMPTY =
        "No rig parked here yet. Add your vehicle so Hitch can keep an eye on clearances and fuel."

    const val LOGBOOK_EMPTY =
        "Nothing in the log book yet. Fill-ups and service notes will show up here."

    const val FAVOURITES_EMPTY =
        "No saved spots yet. Tap the heart on any camp or fuel stop to keep it handy offline."

    const val DISCOUNTS_EMPTY =
        "No fuel dockets or cards saved yet. Add yours to see real bowser prices."

    /**
     * Its wording matches Hitch's spoken offline fallback.
     */
    const val OFFLINE_BANNER =
        "Out of signal — running on offline maps & data"
}
