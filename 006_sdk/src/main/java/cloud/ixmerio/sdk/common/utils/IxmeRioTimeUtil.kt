/*
 * Formats durations as clock strings. convertSecondsToTime takes whole seconds and gives M:SS
 * under an hour or H:MM:SS beyond. encodeConvertTime takes milliseconds, always shows an hour
 * field and adds a three-digit millisecond suffix. Both split the total the same way, pad fields
 * through unitFormat and cap at 99 hours.
 */
package cloud.ixmerio.sdk.common.utils

internal class IxmeRioTimeUtil {
    companion object{
        /**
         * Pads 0 to 9 with a leading zero, so 5 gives "05"; negatives and values above 99 are
         * printed unchanged.
         */
        private fun unitFormat(value: Int): String {
            var retVal = ""

            retVal = if (value in 0..9) {
                "0$value"
            } else {
                value.toString() + ""
            }

            return retVal
        }

        fun convertSecondsToTime(timeSeconds: Long): String {
            if (timeSeconds <= 0) return "0:00"

            var retVal = ""

            var hours = 0
            var remainderMinute = 0
            var remainderSeconds = 0
            var minutes: Int
            var seconds = 0

            seconds = timeSeconds.toInt()

            minutes = seconds / 60

            if (minutes < 60) {
                remainderSeconds = seconds % 60

                retVal = minutes.toString() + ":" + unitFormat(remainderSeconds)

            } else {
                hours = minutes / 60

                // Any total of 100 hours (360000 seconds) or more returns this fixed cap.
                if (hours > 99) {
                    return "99:59:59"
                }

                remainderMinute = minutes % 60
                // For 3725 seconds, minutes is 62, hours 1 and remainderMinute 2, so the seconds
                // are 3725 - 3600 - 120 = 5, giving "1:02:05".
                remainderSeconds = (timeSeconds - hours * 3600 - remainderMinute * 60).toInt()

                retVal = hours.toString() + ":" + unitFormat(remainderMinute) + ":" + unitFormat(remainderSeconds)
            }

            return retVal
        }

        fun encodeConvertTime(millisecond: Long): String {
            var retVal = ""

            var hours = 0
            var remainderMinute = 0
            var remainderSeconds = 0
            var minutes: Int
            var seconds = 0

            val sSeconds = millisecond / 1000

            // Any input under 1000 ms, zero and negatives included, returns this fixed string.
            if (sSeconds <= 0) return "00:00:00.000"

            seconds = sSeconds.toInt()

            minutes = seconds / 60

            if (minutes < 60) {
                remainderSeconds = seconds % 60

                retVal = "0:" + unitFormat(minutes) + ":" + unitFormat(remainderSeconds)
            } else {
                hours = minutes / 60

                if (hours > 99) {
                    return "99:59:59.000"
                }

                remainderMinute = minutes % 60
                remainderSeconds = (sSeconds - hours * 3600 - remainderMinute * 60).toInt()

                retVal = hours.toString() + ":" + unitFormat(remainderMinute) + ":" + unitFormat(remainderSeconds)
            }

            // The millisecond part comes from the original input, so 125500 ms gives "0:02:05"
            // plus ".500".
            retVal += "." + String.format("%03d", millisecond % 1000)

            return retVal
        }
    }
}
