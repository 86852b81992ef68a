package cloud.ixmerio.sdk.common.utils

/**
 * Stored identifiers; null means no value is stored.
 */
interface IxmeRioPreferencesUtil {
    var guestUid: String?
    var ceId: String?
}
