/*
 * Popup states SHOW, HIDE and KEEP that coupon and custom-action results pass back to the
 * callback.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
enum class IxmeRioPlayerCouponPopupStatus { SHOW, HIDE, KEEP }
