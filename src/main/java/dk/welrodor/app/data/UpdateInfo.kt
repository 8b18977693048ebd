/*
 * A serializable update description holding a version code and name, an apk path and notes.
 */
package dk.welrodor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "0",
    val apk: String = "downloads/welrodor.apk",
    val notes: String = "",
)
