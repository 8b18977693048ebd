/*
 * Carries a display message, the HTTP status (0 when not given) and an unauthorized flag.
 */
package dk.welrodor.app.data

class ApiException(
    override val message: String,
    val status: Int = 0,
    val unauthorized: Boolean = false,
) : Exception(message)
