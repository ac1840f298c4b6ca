/*
 * An open base exception for login failures; its message is null when none is given.
 */
package de.tordetec.elternportal.login

open class LoginError(message: String? = null) : Exception(message)
