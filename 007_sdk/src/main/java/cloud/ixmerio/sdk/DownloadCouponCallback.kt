/*
 * Sends a coupon download outcome from the host back to the web player, tagged with the id the
 * page supplied.
 */
package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView

/**
 * Results go back to the page under this id.
 */
internal class DownloadCouponCallback(private val model: IxmeRioBasePlayerViewModel, private val id: String) : IxmeRioPlayerHandlerCallback() {
    override fun complete() {
        model.webView.completeDownloadCoupon(id)
    }

    override fun couponResult(
        isDownloadSuccess: Boolean,
        message: String?,
        couponStatus: IxmeRioPlayerCouponPopupStatus,
        alertType: IxmeRioPlayerCouponPopupResultAlertType?
    ) {
        // Enums convert by constant name, so valueOf throws IllegalArgumentException when no
        // same-named constant exists, and a null alert type stays null.
        model.webView.couponDownloadResult(id, isDownloadSuccess, message, IxmeRio.CouponPopupStatus.valueOf(couponStatus.name), alertType?.let { IxmeRio.CouponPopupResultAlertType.valueOf(it.name) })
    }
}
