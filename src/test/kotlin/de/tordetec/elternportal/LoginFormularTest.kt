/*
 * Checks how ElternPortal.getLoginFormularInfo reads a parsed page. It picks the form-signin form
 * out of several, gives that form's action and the names of its username and password inputs, and
 * keeps the other inputs with their values.
 */
package de.tordetec.elternportal

import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LoginFormularTest {

    private fun formular(body: String) = ElternPortal.getLoginFormularInfo(Jsoup.parse("<html><body>$body</body></html>"))

    @Test
    fun `the sign-in form gives its field names and keeps every other field`() {
        val info = formular(
            """
            <form action="/suche"><input name="q"><input name="seite" value="1"><input name="sort" value="a"></form>
            <form class="form-signin" action="/includes/project/auth/login.php">
              <input type="hidden" name="csrf" value="abc">
              <input name="inputUsername"><input type="password" name="Password">
              <input name="E-Mail" value="zweite">
            </form>
            """
        )
        // The search form's fields stay out of the map. E-Mail lands among the extra fields, while
        // inputUsername is taken as the username.
        assertEquals(
            ElternPortalLoginFormular(
                "/includes/project/auth/login.php",
                "inputUsername",
                "Password",
                mapOf("csrf" to "abc", "E-Mail" to "zweite"),
            ),
            info,
        )
    }

    @Test
    fun `a page without a login form is refused`() {
        // Email and password inputs alone are refused when the form lacks the form-signin class.
        assertThrows<IllegalStateException> { formular("<form><input name=\"email\"><input name=\"password\"></form>") }
        assertThrows<IllegalStateException> {
            formular("<form><input name=\"email\"><input name=\"pin\"><input name=\"csrf\"></form>")
        }
    }
}
