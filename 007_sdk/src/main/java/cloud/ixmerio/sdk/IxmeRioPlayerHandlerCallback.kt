/*
 * Lets handler overrides report results back. Coupon and custom-action outcomes carry success, an
 * optional message, a popup status and an optional alert type. complete is the only required
 * method.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
abstract class IxmeRioPlayerHandlerCallback {
    open fun couponResult(isDownloadSuccess: Boolean, message: String?, couponStatus: IxmeRioPlayerCouponPopupStatus, alertType: IxmeRioPlayerCouponPopupResultAlertType?) {

    }
    open fun customActionResult(isSuccess: Boolean, message: String?, couponStatus: IxmeRioPlayerCouponPopupStatus, alertType: IxmeRioPlayerCouponPopupResultAlertType?) {

    }

    abstract fun complete()


}
