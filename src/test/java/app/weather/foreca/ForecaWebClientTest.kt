/*
 * Tests ForecaWebClient's login and radar tile download against a local ForecaServer that knows
 * one radar credential pair and one tile. setUp initialises the platform and shared networking
 * before starting the server, and clears CrashReporter, so each test begins with no reports. The
 * tests check which failures give null, which give an empty tile, and which also file a crash
 * report.
 */
package app.weather.foreca

import network.HttpClients
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.Platform
import reporting.CrashReporter
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.radar.AuthenticationData

@RunWith(RobolectricTestRunner::class)
class ForecaWebClientTest {
    private val server = ForecaServer(mapOf("radar" to "secret"))
    private val time = "2024-05-01T12:00:00Z"

    @Before
    fun setUp() {
        Platform.init(RuntimeEnvironment.getApplication())
        YoModelHelper.initNetworking()
        // The tile key is the four numeric arguments of getTile in order, so getTile(3, 4, 2,
        // time, 1, …) asks for "3/4/2/1".
        server.tiles["3/4/2/1"] = byteArrayOf(1, 2, 3)
        server.start()
        CrashReporter.exceptions.clear()
    }

    @After
    fun tearDown() {
        server.stop()
        // The shared client goes back to the app's own (one test swaps it for an interceptor).
        YoModelHelper.initNetworking()
    }

    /**
     * Reads the base URL from the system property named by ForecaServer; setUp starts the server
     * before any test calls this.
     */
    private fun client() = ForecaWebClient(System.getProperty(ForecaServer.BASE_URL_PROPERTY))

    /**
     * Logs in and turns the access token into an authorization header; the !! fails the test if
     * login is refused.
     */
    private fun bearer(client: ForecaWebClient) = "Bearer " + client.authenticate("radar", "secret")!!.accessToken

    @Test
    fun cachedAuthMakesNoRequest() {
        val client = client()
        // With the server down, any request would fail, so getting the exact cached object back
        // shows that no request was made.
        server.stop()
        val cached = AuthenticationData("cached")
        client.setCachedAuth { cached }
        assertSame(cached, client.authenticate("radar", "secret"))
    }

    @Test
    fun loginAndTile() {
        val client = client()
        assertArrayEquals(byteArrayOf(1, 2, 3), client.getTile(3, 4, 2, time, 1, bearer(client)))
    }

    @Test
    fun refusedLoginGivesNull() {
        assertNull(client().authenticate("radar", "wrong"))
        assertTrue(CrashReporter.exceptions.isEmpty())
    }

    @Test
    fun unparsableLoginAnswerIsReported() {
        // The shared HTTP client is swapped for one that answers every request with 200 and a
        // truncated body of "{", so parsing the login answer fails.
        HttpClients.setOkHttpClient(OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{".toResponseBody()).build()
        }.build())
        assertNull(client().authenticate("radar", "secret"))
        assertEquals(1, CrashReporter.exceptions.size)
    }

    @Test
    fun badTimeGivesEmptyTileAndIsReported() {
        val client = client()
        // A time string the client cannot parse gives a non-null, zero-length tile and exactly one
        // report about the date format.
        assertEquals(0, client.getTile(3, 4, 2, "yesterday", 1, bearer(client))!!.size)
        assertTrue(CrashReporter.exceptions.single().message!!.contains("Invalid date format"))
    }

    @Test
    fun otherTileFailuresGiveNull() {
        // An unknown token gives null and files no report.
        assertNull(client().getTile(3, 4, 2, time, 1, "Bearer unknown"))
        assertTrue(CrashReporter.exceptions.isEmpty())
    }
}
