/*
 * A login failure with no more specific type, whose optional message is passed on to LoginError.
 */
package de.tordetec.elternportal.login

class UnknownLoginError(message: String? = null) : LoginError(message)
