/*
 * Result channel handed to handler methods so they can report coupon and custom-action outcomes.
 * Every result method defaults to a no-op, while complete, though deprecated, is the only abstract
 * method, so an implementer still has to supply it.
 */
package cloud.ixmerio.sdk;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface IxmeRioHandlerCallback {
  @Deprecated
  default void customActionResult(@NonNull Boolean success, @NonNull String status , @NonNull String errorCode, @NonNull String message){};

    /**
     * This newer form reports a popup status and an optional alert type instead of status and
     * error strings.
     */
    default void customActionResult(@NonNull Boolean success, @Nullable String actionName, @NonNull IxmeRio.CouponPopupStatus overlayKey, @Nullable IxmeRio.CouponPopupResultAlertType alertType){};
  @Deprecated
  default void couponResult(@NonNull Boolean success, @NonNull String couponCode , @NonNull String errorCode, @NonNull String message){};
  default void couponResult(@NonNull Boolean success, @Nullable String couponCode, @NonNull IxmeRio.CouponPopupStatus overlayKey, @Nullable IxmeRio.CouponPopupResultAlertType alertType){};
  @Deprecated
  void complete();
}
