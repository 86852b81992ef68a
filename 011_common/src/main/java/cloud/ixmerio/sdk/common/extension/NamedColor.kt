/*
 * Maps a fixed set of color names to Android color ints: fromString matches names
 * case-insensitively, treats gray and grey alike, and returns null for any other name.
 */
package cloud.ixmerio.sdk.common.extension

import android.graphics.Color

enum class NamedColor(val color: Int) {
    BLACK(Color.BLACK),
    WHITE(Color.WHITE),
    RED(Color.RED),
    GREEN(Color.GREEN),
    BLUE(Color.BLUE),
    YELLOW(Color.YELLOW),
    GRAY(Color.GRAY);
    companion object {
        fun fromString(colorName: String): NamedColor? = when (colorName.lowercase()) {
            "black" -> BLACK
            "white" -> WHITE
            "red" -> RED
            "green" -> GREEN
            "blue" -> BLUE
            "yellow" -> YELLOW
            "gray", "grey" -> GRAY
            else -> null
        }
    }
}
