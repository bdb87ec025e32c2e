/*
 * Runs BrainSnapshotUpdater against the live database path under the app's files directory, after
 * StandIn.reset. Off Wi-Fi the check is skipped. On Wi-Fi, revision 5 is replaced by revision 6.
 * Asking again at 6 reports UpToDate. A fetcher that alters the downloaded bytes gets
 * ChecksumMismatch, and the file on disk is left exactly as it was.
 */
package studio.calvaro.hitchnav.core.brain

import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.StandIn

@RunWith(RobolectricTestRunner::class)
class BrainUpdateTest {
    @Test
    fun newerSnapshotIsInstalledAndACorruptDownloadRefused() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val live = File(RuntimeEnvironment.getApplication().filesDir, "brain/hitch_brain.db")
        val updater = BrainSnapshotUpdater(live)
        // The first argument is the currently installed revision; with isOnWifi false the check
        // stops with a reason and installs nothing.
        assertEquals(BrainUpdateResult.Skipped("Waiting for Wi-Fi"), updater.checkAndUpdateIfDue(5, 0L, isOnWifi = false))
        assertEquals(6, (updater.checkAndUpdateIfDue(5, 0L, isOnWifi = true) as BrainUpdateResult.Updated).installedRev)
        SQLiteDatabase.openDatabase(live.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT COUNT(*) FROM brain_controls", null).use { assertTrue(it.moveToFirst() && it.getInt(0) > 0) }
        }
        // Revision 6 is what the previous call installed, so the same check now finds nothing
        // newer.
        assertEquals(BrainUpdateResult.UpToDate, updater.checkAndUpdateIfDue(6, 0L, isOnWifi = true))

        // a snapshot damaged on the way does not match the manifest's checksum and is not installed
        val damaging = object : SnapshotHttpFetcher by DefaultSnapshotHttpFetcher {
            // Every other SnapshotHttpFetcher member goes to DefaultSnapshotHttpFetcher; only
            // fetchBytes changes, adding one to the middle byte of every body it returns.
            override fun fetchBytes(url: String) = DefaultSnapshotHttpFetcher.fetchBytes(url).also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        }
        val installed = live.readBytes()
        assertTrue(BrainSnapshotUpdater(live, damaging).checkAndUpdateIfDue(5, 0L, isOnWifi = true) is BrainUpdateResult.ChecksumMismatch)
        // The refused install must leave the earlier file byte for byte unchanged.
        assertTrue(installed.contentEquals(live.readBytes()))
    }
}
