/*
 * A plain dialog base that falls back to the SDK's base dialog theme when no style resource is
 * given.
 */
package cloud.ixmerio.sdk.common

import android.app.Dialog
import android.content.Context

import androidx.annotation.StyleRes

import cloud.ixmerio.sdk.R

open class IxmeRioBaseDialog @JvmOverloads constructor(
    context: Context, @StyleRes themeResId: Int = R.style.Theme_IxmeRioSDK_Base_Dialog
) : Dialog(context, themeResId) {
}
