/*
 * Holds the startup payload of user, permissions and tables, decoded through kotlinx
 * serialization.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to these values.
 */
@Serializable
data class Bootstrap(
    val ok: Boolean = false,
    val appVersion: String = "0",
    val user: User = User(),
    val permissions: Map<String, String> = emptyMap(),
    val pagePermissions: List<PagePermission> = emptyList(),
    val tables: Tables = Tables(),
)
