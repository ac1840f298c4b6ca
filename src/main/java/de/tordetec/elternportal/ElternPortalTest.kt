/*
 * Command-line run of the whole flow: create a portal from a URL, log in, print the school phone
 * and log out.
 */
package de.tordetec.elternportal

// for testing purpose
object ElternPortalTest {


    @JvmStatic
    fun main(args: Array<String>) {
        check(args.count() == 3) { "Usage: ./app <URL> <Email> <Password>" }

        val portal = ElternPortal.createByURL(args[0])
        portal.login(args[1], args[2])

        val schoolInfo = portal.fetchSchoolInfo()

        println("If you want to contact your school, call ${schoolInfo.phone} :)")

        portal.logout()
    }
}
