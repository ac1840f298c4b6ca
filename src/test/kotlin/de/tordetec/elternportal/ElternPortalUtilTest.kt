/*
 * Checks that ElternPortalUtil.checkElternPortalURL turns a school name or portal URL into one
 * https form without a trailing slash. It also checks that blank input and other hosts are
 * rejected.
 */
package de.tordetec.elternportal

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ElternPortalUtilTest {

    @Test
    fun `a bare school name is completed to the portal URL`() {
        // The bare name becomes the subdomain.
        assertEquals("https://musterschule.eltern-portal.org", ElternPortalUtil.checkElternPortalURL("musterschule"))
    }

    @Test
    fun `http becomes https and the trailing slash goes`() {
        assertEquals(
            "https://musterschule.eltern-portal.org",
            ElternPortalUtil.checkElternPortalURL("http://musterschule.eltern-portal.org/"),
        )
    }

    @Test
    fun `a blank URL and another site are refused`() {
        assertThrows<IllegalArgumentException> { ElternPortalUtil.checkElternPortalURL(" ") }
        // A URL on another host is refused, not rewritten.
        assertThrows<IllegalArgumentException> { ElternPortalUtil.checkElternPortalURL("https://example.org/") }
    }
}
