/*
 * Checks how Api.runAuthorized handles the token, using the Tracker stub and a stored account with
 * the token "stored".
 */
package lt.evvonor.instructor.api

import lt.evvonor.instructor.SharedPrefs
import lt.evvonor.instructor.Tracker
import lt.evvonor.instructor.data.Token
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val prefs = SharedPrefs(RuntimeEnvironment.getApplication())

    @Before
    fun account() {
        Tracker.fresh()
        prefs.email = "jonas@school.lt"
        prefs.password = "ride2024"
        prefs.token = "stored"
    }

    @Test
    fun tokenOlderThanADayIsRenewed() {
        // A token stamped 25 hours ago is past one day, so a new token is fetched, stored in prefs
        // and stamped with the current time.
        prefs.tokenTime = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        var token: Token? = null
        Api.runAuthorized(RuntimeEnvironment.getApplication(), { token = it })
        Tracker.waitUntil { token != null }
        assertNotEquals("stored", token!!.token)
        assertEquals(token?.token, prefs.token)
        assertTrue(prefs.tokenTime > System.currentTimeMillis() - 60_000)
    }

    @Test
    fun freshTokenIsUsedWithoutARequest() {
        // A token stamped one hour ago is handed to the callback synchronously, with no waiting on
        // the looper.
        prefs.tokenTime = System.currentTimeMillis() - 60 * 60 * 1000L
        var token: Token? = null
        Api.runAuthorized(RuntimeEnvironment.getApplication(), { token = it })
        assertEquals(Token("stored"), token)
    }
}
