/*
 * Builds a corridor lookahead for a rig made 3.3 m tall, using the registry's clearance hazards.
 * CoDriverAdvisor should raise one critical spoken warning for the 3.0 m bridge ahead and not
 * raise it again on the next evaluation. Turning the heading round by 180 degrees should give no
 * clearance warnings at all.
 */
package studio.calvaro.hitchnav.core.codriver

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.tools.nav.AustralianClearanceRegistry

class CoDriverTest {
    /**
     * Raised to 3.3 m so the 3.0 m bridge in AustralianClearanceRegistry.HAZARDS is lower than the
     * rig.
     */
    private val tallVan = RigProfile.defaultForPreset(RigPreset.CARAVAN_4WD).copy(rigHeightMeters = 3.3)

    /**
     * The position and the rig are fixed, so headingDeg alone decides whether the bridge lies
     * ahead or behind.
     */
    private fun lookahead(headingDeg: Double) = runBlocking {
        // Port Melbourne, 3 km south-west of the 3.0 m Montague St rail bridge
        CorridorLookaheadBuilder.buildLookahead(-37.8500, 144.9300, headingDeg, tallVan, clearances = AustralianClearanceRegistry.HAZARDS)
    }

    @Test
    fun lowClearanceAheadIsAnnouncedOnce() {
        val advisor = CoDriverAdvisor()
        val advisory = advisor.evaluateSnapshot(lookahead(headingDeg = 35.0), distanceToNextTurnMeters = null)!!
        assertTrue(advisory.isCritical)
        assertTrue(advisory.spokenText, advisory.spokenText.startsWith("Low clearance ahead: Montague St Rail Bridge (South Melbourne) at 3.00 metres"))
        // the same bridge is not repeated straight away
        assertNull(advisor.evaluateSnapshot(lookahead(headingDeg = 35.0), distanceToNextTurnMeters = null)?.takeIf { it.isCritical })
    }

    @Test
    fun bridgeBehindTheRigIsIgnored() {
        // Heading 215 is 35 plus 180 degrees, which points away from the bridge, so the lookahead
        // yields an empty warning list.
        assertEquals(emptyList<CorridorClearanceWarning>(), lookahead(headingDeg = 215.0).clearanceWarnings)
    }
}
