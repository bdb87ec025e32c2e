/*
 * Decides which UHF talkback channels may be used. isValidChannel first checks the range, then the
 * blocked list, then the reserved list for camp yarns. legalCampYarnChannels and
 * coerceLegalCampYarnChannel both reuse it, so changing a rule there changes all three results. A
 * channel that fails the check falls back to channel 24.
 */
package studio.calvaro.hitchnav.core.community

/**
 * ACMA Australian CB / UHF 80-channel logic for camp-to-camp chat.
 *
 * - Uses the 80-channel AU model, or 40 channels for older radios.
 * - Default send channel is 24.
 */
object AcmaUhfValidator {
    /** Default camp-to-camp talkback channel. */
    const val DEFAULT_CAMP_YARN_CHANNEL: Int = 24

    /** Channels rejected for any use. */
    val BLOCKED_ALL: Set<Int> = setOf(
        1, 2, 3, 4, 5, 6, 7, 8,
        22, 23,
        31, 32, 33, 34, 35, 36, 37, 38, 41, 42, 43, 44, 45, 46, 47, 48,
        61, 62, 63,
        71, 72, 73, 74, 75, 76, 77, 78,
    )

    /** Channels additionally rejected for camp yarns. */
    val CAMP_YARN_RESERVED: Set<Int> = setOf(11, 18, 40)

    /**
     * @param channel proposed talkback channel (accepted range 9..maxChannel)
     * @param forCampYarn when true, also block the reserved camp yarn channels
     * @param is40ChannelRadio when true, the highest channel is 40 instead of 80
     */
    fun isValidChannel(
        channel: Int,
        forCampYarn: Boolean = true,
        is40ChannelRadio: Boolean = false,
    ): Boolean {
        val max = if (is40ChannelRadio) 40 else 80
        // Channels below 9 are always rejected here, before either set is consulted. For example,
        // 45 fails this check on a 40-channel radio.
        if (channel < 9 || channel > max) return false
        if (BLOCKED_ALL.contains(channel)) return false
        if (forCampYarn && CAMP_YARN_RESERVED.contains(channel)) return false
        return true
    }

    /**
     * Returns the legal camp yarn channels in ascending order. On a 40-channel radio the list
     * starts 9, 10, 12, because 11 is reserved.
     */
    fun legalCampYarnChannels(is40ChannelRadio: Boolean = false): List<Int> {
        val max = if (is40ChannelRadio) 40 else 80
        return (9..max).filter { isValidChannel(it, forCampYarn = true, is40ChannelRadio = is40ChannelRadio) }
    }

    /** Returns the channel if it is legal for camp yarns, otherwise the default channel. */
    fun coerceLegalCampYarnChannel(channel: Int, is40ChannelRadio: Boolean = false): Int =
        channel.takeIf { isValidChannel(it, forCampYarn = true, is40ChannelRadio = is40ChannelRadio) }
            ?: DEFAULT_CAMP_YARN_CHANNEL
}
