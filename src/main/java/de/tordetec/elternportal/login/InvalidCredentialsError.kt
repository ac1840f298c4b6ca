/*
 * A login failure that keeps the rejected email and puts it into the exception message.
 */
package de.tordetec.elternportal.login

class InvalidCredentialsError(
    val email: String,
) : LoginError("Invalid credentials (email=$email)")
