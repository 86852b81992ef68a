/*
 * Formats durations as clock strings, from seconds as M:SS or H:MM:SS, or from milliseconds with a
 * three-digit millisecond suffix; both cap the output at 99 hours.
 */
package cloud.ixmerio.sdk.common.utils

import outline.StringBuilderFactory

class IxmeRioTimeUtil {
    companion object {
        private fun unitFormat(i: Int): String {
            // Pads 0..9 to two digits, e.g. 5 to "05"; other values print unchanged.
            return if (i >= 0 && i < 10) "0$i" else Integer.toString(i)
        }

        fun convertSecondsToTime(seconds: Long): String {
            if (seconds <= 0L) return "0:00"
            else {
                val mint = (seconds.toInt() / 60)
                val sec = (seconds.toInt() % 60)
                // For example 75 gives 1 minute 15 seconds, "1:15"; 3725 gives 62 minutes, so hour
                // 1 and "1:02:05".
                if (mint < 60) {
                    return mint.toString() + ":" + unitFormat(sec)
                } else {
                    val hour = mint / 60
                    // 360000 seconds (100 hours) or more returns the cap.
                    if (hour > 99) {
                        return "99:59:59"
                    }
                    return hour.toString() + ":" + unitFormat(mint % 60) + ":" + unitFormat((seconds - hour * 3600 - (mint % 60) * 60).toInt())
                }
            }
        }

        fun encodeConvertTime(millisecond: Long): String {
            val seconds = millisecond / 1000
            // Inputs under 1000 ms truncate to 0 seconds and return this fixed string.
            if (seconds <= 0) return "00:00:00.000"
            else {
                val mint = (seconds.toInt() / 60)
                val sec = (seconds.toInt() % 60)
                if (mint < 60) {
                    // Under an hour the hour part is a literal 0, e.g. 75500 ms gives
                    // "0:01:15.500".
                    return StringBuilderFactory.create("0:").append(unitFormat(mint)).append(":").append(unitFormat(sec)).append(".").append(String.format("%03d",millisecond % 1000)).toString()
                } else {
                    val hour = mint / 60
                    if (hour > 99) {
                        return "99:59:59.000"
                    }
                    return hour.toString() + ":" + unitFormat(mint % 60) + ":" + unitFormat((seconds - hour * 3600 - (mint % 60) * 60).toInt()) + "." +  String.format("%03d",millisecond % 1000)
                }
            }
        }

    }
}
