package de.tordetec.elternportal

import java.net.URL

object ElternPortalUtil {

    /**
     * Checks whether the url could look like an eltern portal url.
     * Automatically adds https:// if needed and removes a trailing slash
     * @param url The url to check
     */
    fun checkElternPortalURL(url: String): String {
        require(url.isNotBlank()) { "URL is blank!" }
        var realURL = url.replace("http://", "https://")

        if (!realURL.startsWith("https://")) {
            realURL = "https://$realURL"
        }

        // The trailing slash must go before the suffix is added and checked.
        realURL = realURL.removeSuffix("/")

        if (!realURL.contains(".") && !realURL.contains("eltern-portal")) {
            realURL += ".eltern-portal.org"
        }


        require(realURL.endsWith(".eltern-portal.org")) { "URL is not an eltern portal: $url" }

        // Only for validation: a malformed URL throws here, and the result is discarded.
        URL(realURL).toURI()

        return realURL
    }


}
