/*
 * Wraps one Eltern-Portal site as a logged-in session client. createByURL normalizes the URL and
 * loads the start page. From that page it takes the PHPSESSID cookie, the login form's field names
 * and the school name. login posts the credentials and judges success by the redirect target, then
 * sets state to LOGGED_IN. fetch requires that state and sends the current session key, storing
 * any new cookie through update, so sessionKey is mutable state shared by every request. Calls
 * must go createByURL, login, then fetchSchoolInfo or logout; after logout every fetch throws.
 */
package de.tordetec.elternportal

import de.tordetec.elternportal.login.InvalidCredentialsError
import de.tordetec.elternportal.login.LoginError
import de.tordetec.elternportal.login.UnknownLoginError
import de.tordetec.elternportal.service.SchoolInfo
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.FormElement

// a lot of hardcoded strings

class ElternPortal(
    val url: String,
    private var sessionKey: String,
    val schoolName: String,
    private val loginFormular: ElternPortalLoginFormular,
) {
    private val hostname = url.removePrefix("https://").removeSuffix("/")

    /**
     * Starts as QUERIED; only login sets LOGGED_IN and only logout sets LOGGED_OUT.
     */
    var state: ElternPortalStates = ElternPortalStates.QUERIED
        private set

    private fun checkState() {
        if (state != ElternPortalStates.LOGGED_IN) {
            throw IllegalStateException("Not logged in!")
        }
    }

    /**
     * The path is appended to url as is, so it must begin with "/".
     */
    private fun fetch(path: String): Document {
        checkState()

        val response: Connection.Response = Jsoup.connect(url + path)
            .method(Connection.Method.GET)
            .cookie(SESSION_COOKIE_NAME, sessionKey)
            .followRedirects(true)
            .execute()

        // fetch new session cookie
        update(response)

        return response.parse()
    }

    /**
     * A response without the cookie leaves the previous sessionKey in use.
     */
    private fun update(response: Connection.Response) {
        val sessionCookie = response.cookie(SESSION_COOKIE_NAME)
        if (sessionCookie != null) {
            sessionKey = sessionCookie
        }
    }

    /**
     * Logs in into the eltern portal
     * @param email The email of the user
     * @param password The password of the user
     * @throws LoginError failed to login
     */
    fun login(email: String, password: String) {
        // Starts from the form's other fields with their prefilled values and adds the caller's
        // credentials under the discovered field names.
        val loginData = loginFormular.additionalFields.toMutableMap().apply {
            this[loginFormular.emailFieldName] = email
            this[loginFormular.passwordFieldName] = password
        }

        // Redirects are not followed, so the 302 and its Location header can be read to tell
        // success from failure.
        val response = Jsoup.connect(url + "/includes/project/auth/login.php")
            .data(loginData)
            .method(Connection.Method.POST)
            .cookie(SESSION_COOKIE_NAME, sessionKey)
            .followRedirects(false)
            .execute()

        // Any non-302 answer, including a 200 error page, counts as an unknown failure.
        if (response.statusCode() != 302) {
            throw UnknownLoginError("Could not login (statusCode=${response.statusCode()})")
        }

        val location = response.header("Location") ?: throw LoginError("No Location header found!")

        // Success is a redirect to /start, either protocol-relative ("//host/start") or absolute;
        // any other target is searched for an errorno parameter.
        if (location != "//$hostname/start" && location != "$url/start") {
            // For "/?errorno=1" the pieces are "/" (no '=', skipped) and "errorno=1", which yields
            // errorId 1.
            location.split('?').forEach {
                val split = it.split('=')
                if (split.size < 2) {
                    return@forEach
                }
                val (field, value) = split
                if (field != "errorno") {
                    return@forEach
                }
                val errorId = value.toInt()
                when (errorId) {
                    1 -> {
                        throw InvalidCredentialsError(email)
                    }
                    else -> TODO("Unknown error code: $errorId")
                }
            }
            // Reached when the redirect is not /start and carries no errorno piece.
            throw UnknownLoginError()
        }


        state = ElternPortalStates.LOGGED_IN
        // The login response may rotate the session cookie.
        update(response)
    }

    /**
     * fetch checks the state first, so logout while not logged in throws before any request.
     */
    fun logout() {
        fetch("/logout")
        // With the key cleared and the state changed, any later fetch throws.
        sessionKey = ""
        state = ElternPortalStates.LOGGED_OUT
    }

    // /service/...
    fun fetchSchoolInfo(): SchoolInfo {
        val page = fetch("/service/schulinformationen")

        // Fails with NullPointerException if the page lacks asam_content; the selector matches the
        // class attribute exactly "row m_bot", not class membership.
        val rows = page.getElementById("asam_content")!!.select("div[class=row m_bot]")

        var address: String? = null
        var phone: String? = null
        var fax: String? = null
        var email: String? = null
        var website: String? = null
        val shortcodes: MutableMap<String, String> = mutableMapOf()


        // A row counts only with exactly one label element (hidden-sm) and one value element
        // (col-md-6); other rows are skipped.
        rows.forEach {
            val name = it.getElementsByClass("hidden-sm")
            if (name.count() != 1) {
                return@forEach
            }
            val nameText = name[0].text()

            val content = it.getElementsByClass("col-md-6")
            if (content.count() != 1) {
                return@forEach
            }
            val contentText = content[0].text()

            // For a repeated label, the last row wins.
            when (nameText) {
                "Adresse" -> address = contentText
                "Telefon" -> phone = contentText
                "Fax" -> fax = contentText
                "E-Mail" -> email = contentText
                "Homepage" -> website = contentText
                // it is probably a short code
                else -> {
                    // Unknown labels of 1 to 5 characters are kept as short codes, e.g. "ABC"
                    // gives shortcodes["ABC"]; empty or longer labels are dropped.
                    if (nameText.length in 1..5) {
                        shortcodes[nameText] = contentText
                    }
                }
            }
        }

        // Fields that no row supplied stay null.
        return SchoolInfo(
            address,
            phone,
            fax,
            email,
            website,
            shortcodes = shortcodes.toMap()
        )
    }

    companion object {
        private const val SESSION_COOKIE_NAME = "PHPSESSID"

        /**
         * For field keys "inputEmail", "inputPassword" and "token", this gives email "inputEmail",
         * password "inputPassword" and additional {token=...}. Only the first key matching each
         * pattern is taken. Every other key goes to additionalFields, and a repeated key keeps its
         * last value. error() throws IllegalStateException when either name is missing.
         */
        fun getLoginFormularInfo(document: Document): ElternPortalLoginFormular {
            val loginFormular = getLoginFormularElement(document)


            val actionURL = loginFormular.attributes().get("action")

            var emailFieldName: String? = null
            var passwordFieldName: String? = null
            val additionalFields: MutableMap<String, String> = mutableMapOf()

            for (field in loginFormular.formData()) {
                val key = field.key()

                if (emailFieldName == null) {
                    // Matches e.g. "username", "inputUsername", "email", "E-Mail" or
                    // "inpute-mail".
                    if (key.matches("(input)?([uU]sername|([eE][\\-]?mail))".toRegex())) {
                        emailFieldName = key
                        continue
                    }
                }

                if (passwordFieldName == null) {
                    if (key.matches("(input)?[pP]assword".toRegex())) {
                        passwordFieldName = key
                        continue
                    }
                }

                additionalFields[key] = field.value()
            }
            return ElternPortalLoginFormular(
                actionURL,
                emailFieldName ?: error("Could not find email field!"),
                passwordFieldName ?: error("Could not find password field!"),
                additionalFields = additionalFields.toMap()
            )
        }

        fun createByURL(url: String): ElternPortal {
            val realURL = ElternPortalUtil.checkElternPortalURL(url)
            val response = Jsoup.connect(realURL).method(Connection.Method.GET).execute()

            // Without the initial cookie no session can be kept, so creation fails.
            val sessionKey = response.cookie(SESSION_COOKIE_NAME) ?: throw IllegalStateException("Can not find session cookie!")

            val document = response.parse()

            val loginFormular = getLoginFormularInfo(document)


            val schoolName = document.getElementById("schule")?.text() ?: "Unknown school!"


            return ElternPortal(
                realURL,
                sessionKey = sessionKey,
                schoolName = schoolName,
                loginFormular = loginFormular,
            )
        }

        /**
         * Searches the first form-signin element, then all forms; the insertion-ordered set checks
         * form-signin first and holds it once even if it is also a form.
         */
        private fun getLoginFormularElement(document: Document): FormElement {
            val elements: MutableSet<Element> = mutableSetOf()

            val formular = document.getElementsByClass("form-signin")
            formular.getOrNull(0)?.let { elements.add(it) }


            val forms = document.getElementsByTag("form")
            elements.addAll(forms)


            for (element in elements) {
                if (element !is FormElement) {
                    continue
                }
                // A login form needs at least three fields: email, password and one more.
                if (element.formData().count() >= 3) {
                    return element
                }
            }
            error("Can not find login formular. Is the URL correct?")
        }
    }
}
