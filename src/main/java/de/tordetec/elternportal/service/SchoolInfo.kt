/*
 * A value holding school contact details; every field may be null except the shortcodes map.
 */
package de.tordetec.elternportal.service

data class SchoolInfo(
    val address: String?,
    val phone: String?,
    val fax: String?,
    val email: String?,
    val homepage: String?,
    val shortcodes: Map<String, String>,
)
