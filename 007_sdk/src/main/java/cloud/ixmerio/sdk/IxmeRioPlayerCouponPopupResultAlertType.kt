/*
 * Names the two result presentation kinds, ALERT and TOAST, passed with coupon and custom-action
 * results.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
enum class IxmeRioPlayerCouponPopupResultAlertType { ALERT, TOAST }
