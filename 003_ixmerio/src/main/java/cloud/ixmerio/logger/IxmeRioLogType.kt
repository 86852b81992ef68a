/*
 * Log categories whose values are distinct bits, so masks can combine them.
 */
package cloud.ixmerio.logger

enum class IxmeRioLogType(val value: Int) {
    APP(0x01),
    WEB(0x02),
    CALLBACK(0x04);
}
