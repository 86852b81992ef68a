/*
 * Defines optional callbacks for errors and for showing and hiding loading, each a no-op by
 * default.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioShortformBaseTypeHandler {
    /**
     * 오류 발생 시 호출
     * @param error IxmeRioCommonError
     */
    open fun onError(error: IxmeRioCommonError) {}
    /**
     * 로딩 화면 표시 시 호출
     * @param context Context
     */
    open fun showLoading(context: Context) {}
    /**
     * 로딩 화면 숨김 시 호출
     */
    open fun hideLoading() {}
}
