/*
 * Holds an image's raw bytes with its file name and MIME type.
 */
package dk.welrodor.app.ui

data class PickedImage(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
)
