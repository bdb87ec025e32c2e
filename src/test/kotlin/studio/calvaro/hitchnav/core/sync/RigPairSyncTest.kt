/*
 * Checks that rig pairing shares encrypted trip data through the sync server and merges a
 * conflicting write. One client pushes a trip. The test then acts as the second phone: it decrypts
 * the server's copy with the shared code, adds a trip and writes it straight to the server with an
 * expected version. The client's next push meets the version clash and merges.
 */
package studio.calvaro.hitchnav.core.sync

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn

@RunWith(RobolectricTestRunner::class)
class RigPairSyncTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun pairedPhonesShareEncryptedTripsAndMergeAConflict() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val client = RigPairSyncClient(app, app.userDatabase, app.garageRepository)
        val code = client.createNewRigPair()
        app.userDatabase.savePlannedTrip("trip-1", "Alice Springs to Uluru", "[]")
        // The first sync stores the envelope on the server as version 1.
        assertTrue(client.syncNow())

        // the other phone, with the same code, reads the server's copy: it decrypts to our trip
        val path = "/api/rig-pair/" + RigPairCrypto.deriveRigPairKeys(code).pairId
        // The server keys the record by a pair id derived from the code, so the same code finds it
        // on both phones.
        val record = StandIn.stored("sync-api.example", "rig-pair").getJSONObject(0).getJSONObject(path)
        val theirs = RigPairEnvelope.fromJsonString(RigPairCrypto.decryptJson(code, record.getString("iv"), record.getString("ciphertext")))!!
        assertEquals(listOf("Alice Springs to Uluru"), theirs.savedTrips.map { it.getString("title") })
        // Decrypting with a different code must fail, so the ciphertext is useless without the
        // pair's code.
        assertTrue(runCatching { RigPairCrypto.decryptJson("EMU-0000-GUM-0000", record.getString("iv"), record.getString("ciphertext")) }.isFailure)

        // it adds a trip and pushes version 2 while we add another: our push meets a 409 and merges
        val added = theirs.copy(savedTrips = theirs.savedTrips + JSONObject().put("id", "trip-2")
            .put("title", "Uluru to Kings Canyon")
            .put("stops", JSONArray().put(JSONObject().put("name", "Kings Canyon").put("lat", -24.26).put("lon", 131.49))).put("updatedAtMs", System.currentTimeMillis()))
        val blob = RigPairCrypto.encryptJson(code, added.toJsonString())
        val put = (URL("https://sync-api.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write(JSONObject().put("expectedVersion", 1).put("iv", blob.ivBase64).put("ciphertext", blob.ciphertextBase64).toString().toByteArray()) }
        }
        // The other phone's PUT expects version 1 and succeeds, moving the server to version 2.
        assertEquals(200, put.responseCode)
        app.userDatabase.savePlannedTrip("trip-3", "Kings Canyon to Alice Springs", "[]")
        client.markLocalChangePending()
        assertTrue(client.syncNow())
        // Our push still expects version 1. After the conflict the client merges and pushes again,
        // so version 2 plus one gives 3, with all three trips kept.
        assertEquals(3, client.state.value.lastSyncedVersion)
        assertEquals(setOf("trip-1", "trip-2", "trip-3"), app.userDatabase.loadPlannedTrips().map { it.id }.toSet())
    }
}
