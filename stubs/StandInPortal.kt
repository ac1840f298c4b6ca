// Stand-in for a school's parents' portal server, not the real one: it plays the portal over HTTPS
// on port 443 of this machine for the client's login page, login, school information and logout,
// with its school, accounts and information rows read from a plain data file (stubs/portal.txt).
package de.tordetec.elternportal.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.jsoup.nodes.Entities.escape
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves a cookie-and-token login flow, with all sessions held in memory. Each GET / creates an
 * anonymous session and puts its random token in the form's csrf field. A login POST must carry
 * that session's cookie and token. If the email and password match an account line, the old
 * session is dropped, a logged-in session replaces it, and the client is sent to /start on the
 * request's Host, a path this stub answers with 404. School information goes only to logged-in
 * sessions, and logout removes the session.
 */
private const val KEYSTORE = "stubs/portal.p12"
private val KEYSTORE_PASSWORD = "stubportal".toCharArray()
private const val SESSION_COOKIE = "PHPSESSID"

class StandInPortal(dataFile: File) {
    private class Session(val token: String, val loggedIn: Boolean)

    private val schoolName: String
    private val accounts = mutableMapOf<String, String>()
    private val rows = mutableListOf<Pair<String, String>>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    init {
        var school: String? = null
        dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val (key, value) = line.split('=', limit = 2).map { it.trim() }
            when (key) {
                "school" -> school = value
                "account" -> value.split(' ', limit = 2).let { accounts[it[0]] = it[1] }
                else -> rows += key to value
            }
        }
        schoolName = school ?: error("No school in $dataFile")
    }

    fun start(port: Int = 443): HttpsServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(KEYSTORE).inputStream().use { keyStore.load(it, KEYSTORE_PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, KEYSTORE_PASSWORD) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/", ::handle)
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val sessionId = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == SESSION_COOKIE }?.get(1)
        val session = sessionId?.let { sessions[it] }
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /" -> loginPage(exchange)
            "POST /includes/project/auth/login.php" -> login(exchange, sessionId, session)
            "GET /service/schulinformationen" ->
                if (session?.loggedIn == true) respond(exchange, 200, schoolInfoPage()) else redirect(exchange, "/")
            "GET /logout" -> {
                sessionId?.let { sessions.remove(it) }
                redirect(exchange, "/")
            }
            else -> respond(exchange, 404, "<p>Not found</p>")
        }
    }

    private fun newSession(exchange: HttpExchange, loggedIn: Boolean): Session {
        val id = randomHex()
        val session = Session(randomHex(), loggedIn)
        sessions[id] = session
        exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$id; path=/")
        return session
    }

    private fun loginPage(exchange: HttpExchange) {
        val session = newSession(exchange, loggedIn = false)
        respond(
            exchange, 200, """
            <div id="schule">${escape(schoolName)}</div>
            <form class="form-signin" action="/includes/project/auth/login.php" method="post">
              <input type="hidden" name="csrf" value="${session.token}">
              <input type="email" name="email">
              <input type="password" name="password">
              <button type="submit">Anmelden</button>
            </form>
            """
        )
    }

    private fun login(exchange: HttpExchange, sessionId: String?, session: Session?) {
        val form = exchange.requestBody.readBytes().decodeToString().split('&')
            .map { it.split('=', limit = 2) }.filter { it.size == 2 }
            .associate { (key, value) -> decode(key) to decode(value) }
        if (session == null || form["csrf"] != session.token) {
            return respond(exchange, 200, "<p>Invalid login request</p>")
        }
        val password = accounts[form["email"]]
        if (password == null || password != form["password"]) {
            return redirect(exchange, "/?errorno=1")
        }
        sessionId?.let { sessions.remove(it) }
        newSession(exchange, loggedIn = true)
        redirect(exchange, "https://${exchange.requestHeaders.getFirst("Host")}/start")
    }

    private fun schoolInfoPage(): String = rows.joinToString("\n", "<div id=\"asam_content\">\n", "\n</div>") { (label, value) ->
        "<div class=\"row m_bot\"><div class=\"col-md-4 hidden-sm\">${escape(label)}</div>" +
            "<div class=\"col-md-6\">${escape(value)}</div></div>"
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = "<!DOCTYPE html><html><body>$body</body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun randomHex(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)
}

fun main(args: Array<String>) {
    require(args.size == 1) { "Usage: StandInPortal <data file>" }
    StandInPortal(File(args[0])).start()
    println("Stand-in portal serving ${args[0]} on https://127.0.0.1:443")
}
