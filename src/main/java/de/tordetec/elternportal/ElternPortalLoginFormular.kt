/*
 * Login form details: action URL, credential field names and the prefilled fields sent with them.
 */
package de.tordetec.elternportal

data class ElternPortalLoginFormular(
    val actionURL: String,
    val emailFieldName: String,
    val passwordFieldName: String,
    val additionalFields: Map<String, String>,
)
