/*
 * A bottom sheet dialog base that falls back to the SDK's own bottom sheet theme when the caller
 * passes no style resource.
 */
package cloud.ixmerio.sdk.common

import android.content.Context

import androidx.annotation.StyleRes

import cloud.ixmerio.sdk.R

import com.google.android.material.bottomsheet.BottomSheetDialog

open class IxmeRioBaseBottomSheetDialog @JvmOverloads constructor(
    context: Context, @StyleRes themeResId: Int = R.style.Theme_IxmeRioSDK_Base_BottomSheetDialog
) : BottomSheetDialog(context, themeResId) {
}
