/*
 * Drives ElternPortal over HTTPS against one StandInPortal that the companion starts before all
 * tests and stops after them, so every test shares that server. The main test follows the call
 * order the client needs, from createByURL through login and fetchSchoolInfo to logout. The other
 * tests check the failure cases and the command-line entry.
 */
package de.tordetec.elternportal

import com.sun.net.httpserver.HttpsServer
import de.tordetec.elternportal.login.InvalidCredentialsError
import de.tordetec.elternportal.login.UnknownLoginError
import de.tordetec.elternportal.service.SchoolInfo
import de.tordetec.elternportal.stubs.StandInPortal
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Runs the client against the stand-in portal of stubs/, reached through the settings in pom.xml. */
class ElternPortalServerTest {

    /**
     * EMAIL and PASSWORD must match an account line of stubs/portal.txt, since StandInPortal
     * compares the posted password with the one stored for that email.
     */
    companion object {
        private const val SCHOOL = "musterschule"
        private const val EMAIL = "eltern@example.org"
        private const val PASSWORD = "geheim123"
        private lateinit var server: HttpsServer

        /**
         * Both the data file and the keystore are opened by relative path, so the tests must run
         * from the project root.
         */
        @BeforeAll
        @JvmStatic
        fun startPortal() {
            server = StandInPortal(File("stubs/portal.txt")).start()
        }

        /**
         * A delay of 0 stops the server without waiting for open exchanges.
         */
        @AfterAll
        @JvmStatic
        fun stopPortal() = server.stop(0)
    }

    @Test
    fun `open, log in, read the school information and log out`() {
        val portal = ElternPortal.createByURL(SCHOOL)
        assertEquals("Gymnasium Musterstadt", portal.schoolName)
        assertEquals(ElternPortalStates.QUERIED, portal.state)

        portal.login(EMAIL, PASSWORD)
        assertEquals(ElternPortalStates.LOGGED_IN, portal.state)

        val expected = SchoolInfo(
            "Schulstraße 1, 12345 Musterstadt",
            "0123 456780",
            "0123 456789",
            "sekretariat@gymnasium-musterstadt.example",
            "www.gymnasium-musterstadt.example",
            mapOf("SL" to "Dr. Erika Beispiel", "SLV" to "Max Mustermann"),
        )
        // These values must match the information rows in stubs/portal.txt.
        assertEquals(expected, portal.fetchSchoolInfo())

        portal.logout()
        assertEquals(ElternPortalStates.LOGGED_OUT, portal.state)
        assertThrows<IllegalStateException> { portal.logout() }
    }

    @Test
    fun `a wrong password is told apart as invalid credentials`() {
        // StandInPortal answers a wrong password with a redirect carrying errorno=1, which must
        // surface as InvalidCredentialsError with the email tried.
        val error = assertThrows<InvalidCredentialsError> { ElternPortal.createByURL(SCHOOL).login(EMAIL, "falsch") }
        assertEquals(EMAIL, error.email)
    }

    @Test
    fun `a login the portal does not redirect is an unknown login error`() {
        // StandInPortal never issued this session key, so it answers without the redirect a good
        // login gets.
        val withoutSession = ElternPortal(
            "https://$SCHOOL.eltern-portal.org",
            sessionKey = "unknown",
            schoolName = "",
            loginFormular = ElternPortalLoginFormular("", "email", "password", emptyMap()),
        )
        assertThrows<UnknownLoginError> { withoutSession.login(EMAIL, PASSWORD) }
    }

    @Test
    fun `school information needs a login`() {
        assertThrows<IllegalStateException> { ElternPortal.createByURL(SCHOOL).fetchSchoolInfo() }
    }

    @Test
    fun `the program prints the school's phone number`() {
        val output = ByteArrayOutputStream()
        val standardOutput = System.out
        // finally puts System.out back even when main throws.
        System.setOut(PrintStream(output, true))
        try {
            ElternPortalTest.main(arrayOf(SCHOOL, EMAIL, PASSWORD))
        } finally {
            System.setOut(standardOutput)
        }
        // trim drops the newline that println adds.
        assertEquals("If you want to contact your school, call 0123 456780 :)", output.toString().trim())
    }

    @Test
    fun `the program answers a wrong argument count with its usage`() {
        // The message is compared exactly.
        val error = assertThrows<IllegalStateException> { ElternPortalTest.main(arrayOf(SCHOOL)) }
        assertEquals("Usage: ./app <URL> <Email> <Password>", error.message)
    }
}
