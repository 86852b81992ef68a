package cloud.ixmerio.sdk.filter.parser

import java.util.Locale

/**
 * Translates "@"-prefixed filter commands into filter descriptions joined by commas.
 */
class CGEconfigParser {
    data class CurvePoint(val x: String, val y: String)

    companion object {
        private fun makeRGB2HexString(r: Float, g: Float, b: Float, a: Float): String {
            val argb = ((a * 255).toInt() shl 24) or
                    ((r * 255).toInt() shl 16) or
                    ((g * 255).toInt() shl 8) or
                    (b * 255).toInt()
            return String.format("#%08x", argb)
        }

        private fun parsePoints(data: String): List<CurvePoint> {
            // Dropping the final ")" lets a split on ")(" leave bare "x,y" pairs.
            val trimmed = data.trim().removeSuffix(")")
            val parts = trimmed.split(")(")
            val points = mutableListOf<CurvePoint>()
            for (part in parts) {
                // Inputs on 0-255 become 0-1; e.g. "128, 64" gives 0.5/0.25. Groups without
                // exactly two numbers are dropped.
                val values = part.split(",").mapNotNull { it.trim().toFloatOrNull()?.div(255) }
                if (values.size == 2) {
                    points.add(CurvePoint(formatDecimal(values[0]), formatDecimal(values[1])))
                }
            }
            return points
        }

        // Helper function to format Float to String, avoiding unnecessary decimals
        private fun formatDecimal(value: Float): String {
            // Locale.US keeps the decimal separator a dot; a comma from another default locale
            // would make toFloat throw.
            val rounded = String.format(Locale.US, "%.2f", value).toFloat() // Round to 2 decimal places
            return rounded.toString()
        }

        // Helper function to find the next "stop" position (either the next color mode or the end of the string)
        private fun findNextStop(input: String, start: Int): Int {
            // Starts at 1 because the caller has already skipped the block's opening "(".
            var depth = 1
            var i = start
            while (i < input.length) {
                when (input[i]) {
                    '(' -> {
                        depth++
                        i++
                    }

                    ')' -> {
                        depth--
                        i++
                        if (depth == 0) {
                            // After the first group closes, later "(x,y)" groups are skipped over
                            // up to the next channel letter, so they fall inside one span.
                            return findNextColorStart(input, i)
                        }
                    }

                    else -> i++
                }
            }
            return input.length // End of string if the block is never closed
        }

        // Helper function to find the next occurrence of any color mode (R, G, B, A)
        private fun findNextColorStart(input: String, start: Int): Int {
            val colorModes = setOf('R', 'G', 'B', 'A')
            var i = start
            while (i < input.length) {
                if (input[i] in colorModes) {
                    // Returns the index just before the letter so the caller's trailing i++ lands
                    // on it; the excluded character is a separator or a ")" that parsePoints
                    // strips anyway.
                    return i-1
                }
                i++
            }
            return input.length // Return the end of the string if no more color modes are found
        }

        fun parseCommands(inputFilter: String): String {
            // Each piece gets its "@" back so the startsWith checks match; blank pieces are
            // dropped, so empty input yields "".
            val commands = inputFilter.trim().split("@").filter { it.isNotBlank() }.map { "@${it.trim()}" }

            val commandList = mutableListOf<String>()

            commands.forEach { command ->
                val parsedCommand = when {
                    command.startsWith("@style max") -> parseMaxCommand(command)
                    command.startsWith("@style min") -> parseMinCommand(command)
                    command.startsWith("@adjust colorbalance") -> parseColorBalanceCommand(command)
                    command.startsWith("@adjust sharpen") -> parseSharpenCommand(command)
                    command.startsWith("@adjust shadowhighlight") -> parseShadowHighlightCommand(command)
                    command.startsWith("@adjust exposure") -> parseExposureCommand(command)
                    command.startsWith("@style edge") -> parseEdgeFilter(command)
                    command.startsWith("@beautify bilateral") -> parseBilateralFilter(command)
                    command.startsWith("@curve") -> parseCurveFilter(command)
                    else -> null
                }
                // Unrecognized commands and those whose parser returns null are left out; the rest
                // keep input order.
                parsedCommand?.let { commandList.add(it) }
            }

            return commandList.joinToString(",")
        }

        fun parseMaxCommand(input: String): String? {
            val parts = input.trim().split(" ")
            // Commas inside the expression are escaped as "\," so the "," that joins filters does
            // not split it. The result is the max of the pixel and its four direct neighbours.
            return if (parts.size >= 2 && parts[0] == "@style" && parts[1] == "max") {
                "geq=lum=max(p(X\\,Y-1)\\,max(p(X\\,Y+1)\\,max(p(X\\,Y)\\,max(p(X-1\\,Y)\\,p(X+1\\,Y)))))"
            } else {
                null
            }
        }

        fun parseMinCommand(input: String): String? {
            val parts = input.trim().split(" ")
            // Same shape as the max filter, taking the min instead.
            return if (parts.size >= 2 && parts[0] == "@style" && parts[1] == "min") {
                "geq=lum=min(p(X\\,Y-1)\\,min(p(X\\,Y+1)\\,min(p(X\\,Y)\\,min(p(X-1\\,Y)\\,p(X+1\\,Y)))))"
            } else {
                null
            }
        }

        fun parseColorBalanceCommand(input: String): String? {
            val parts = input.trim().split(" ")
            // rm, gm and bm are copied through as text with no numeric check.
            return if (parts.size >= 5 && parts[0] == "@adjust" && parts[1] == "colorbalance") {
                val rm = parts[2]
                val gm = parts[3]
                val bm = parts[4]
                "colorbalance=rm=$rm:gm=$gm:bm=$bm"
            } else {
                null
            }
        }

        fun parseSharpenCommand(input: String): String? {
            val parts = input.split(" ").filter { it.isNotEmpty() }
            // Four tokens are required though only the third is read; a non-numeric amount becomes
            // 0.0.
            return if (parts.size >= 4 && parts[0] == "@adjust" && parts[1] == "sharpen") {
                val a = parts[2].toDoubleOrNull() ?: 0.0
                // Center a and -a/4 on the four edge neighbours, so the kernel sums to zero; e.g.
                // a = 2 gives b = -0.5. The same kernel is used for all four planes.
                val b = -a / 4

                """convolution='0 ${b} 0 ${b} ${a} ${b} 0 ${b} 0:0 ${b} 0 ${b} ${a} ${b} 0 ${b} 0:0 ${b} 0 ${b} ${a} ${b} 0 ${b} 0:0 ${b} 0 ${b} ${a} ${b} 0 ${b} 0'""".trimIndent()
            } else {
                null
            }
        }

        fun parseShadowHighlightCommand(input: String): String? {
            val parts = input.trim().split(" ")
            return if (parts.size >= 4 && parts[0] == "@adjust" && parts[1] == "shadowhighlight") {
                val shadow = parts[2].toDoubleOrNull() ?: return null
                val highlight = parts[3].toDoubleOrNull() ?: return null
                // e.g. 100 gives 0.2; a non-numeric shadow or highlight drops the whole command.
                val shadowValue = shadow / 500.0
                val highlightValue = highlight / 500.0
                "colorbalance=rs=$shadowValue:gs=$shadowValue:bs=$shadowValue:rh=$highlightValue:gh=$highlightValue:bh=$highlightValue"
            } else {
                null
            }
        }

        fun parseExposureCommand(input: String): String? {
            val parts = input.trim().split(" ")
            return if (parts.size >= 3 && parts[0] == "@adjust" && parts[1] == "exposure") {
                val exposureValue = parts[2]  // This is already a String
                "exposure=$exposureValue"  // No need to convert it back to String
            } else {
                null
            }
        }

        fun parseEdgeFilter(input: String): String? {
            val parts = input.trim().split(" ")
            return if (parts.size >= 3 && parts[0] == "@style" && parts[1] == "edge") {
                val intensity = parts[2].toDoubleOrNull() ?: return null
                // e.g. intensity 1.5 gives scale 3.0.
                val scale = intensity * 2
                "lutrgb=r=val:g=val:b=val,prewitt=planes=7:scale=$scale:delta=0"
            } else {
                null
            }
        }

        fun parseBilateralFilter(input: String): String? {
            val parts = input.trim().split(" ")
            return if (parts.size >= 5 && parts[0] == "@beautify" && parts[1] == "bilateral") {
                // Convert string inputs directly to Float or Int for mathematical operations
                val level = (((parts[2].toFloatOrNull() ?: return null) + 100) / 200) * 19.2f  // Sigma S
                // e.g. 50 gives 0.5.
                val factor = (parts[3].toFloatOrNull() ?: return null) / 100.0f  // Sigma R
                // A count of zero or less drops the command.
                val count = parts[4].toIntOrNull() ?: 1  // Number of filters
                if (count <= 0) return null

                // Construct the bilateral filter string and convert numbers back to String
                val filterText = "bilateral=sigmaS=${formatDecimal(level)}:sigmaR=${formatDecimal(factor)}"

                // Repeat the filter `count` times and join them with commas
                (0 until count).joinToString(",") { filterText }
            } else {
                null
            }
        }

        fun parseCurveFilter(input: String): String? {
            // Treat "RGB" as the "A" (all channels) mode
            val commands = input.replace("RGB", "A")

            val red = mutableListOf<CurvePoint>()
            val green = mutableListOf<CurvePoint>()
            val blue = mutableListOf<CurvePoint>()
            val all = mutableListOf<CurvePoint>()

            var i = 0
            while (i < commands.length) {
                // Check for a color mode (R, G, B, A)
                val char = commands[i].uppercaseChar()
                if (char == 'R' || char == 'G' || char == 'B' || char == 'A') {
                    i++ // Move to the next character after the color mode
                    if (i < commands.length && commands[i] == '(') {
                        i++ // Skip the opening parenthesis
                        val start = i
                        val end = findNextStop(commands, i) // Find where to stop (next color or end of string)

                        // Parse the points between the start and end indices
                        val points = parsePoints(commands.substring(start, end))

                        // Add the points to the correct color list based on the current color mode
                        when (char) {
                            'R' -> red.addAll(points)
                            'G' -> green.addAll(points)
                            'B' -> blue.addAll(points)
                            'A' -> all.addAll(points)
                        }
                        // The loop's i++ then moves onto the next channel letter.
                        i = end // Move i to the end of the current block for further parsing
                    }
                }
                i++
            }

            // Construct the final command
            if (red.isEmpty() && green.isEmpty() && blue.isEmpty() && all.isEmpty()) return null
            // Output order is always r, g, b, all whatever the input order; repeated blocks for
            // one channel are concatenated.
            val curveCommands = listOf(
                if (red.isNotEmpty()) "r='${red.joinToString(" ") { "${it.x}/${it.y}" }}'" else "",
                if (green.isNotEmpty()) "g='${green.joinToString(" ") { "${it.x}/${it.y}" }}'" else "",
                if (blue.isNotEmpty()) "b='${blue.joinToString(" ") { "${it.x}/${it.y}" }}'" else "",
                if (all.isNotEmpty()) "all='${all.joinToString(" ") { "${it.x}/${it.y}" }}'" else ""
            )

            return "curves=" + curveCommands.filter { it.isNotEmpty() }.joinToString(":")
        }


    }
}
