/*
 * Three states an ElternPortal passes through: queried, logged in, logged out.
 */
package de.tordetec.elternportal

enum class ElternPortalStates {
    QUERIED,
    LOGGED_IN,
    LOGGED_OUT,
}
