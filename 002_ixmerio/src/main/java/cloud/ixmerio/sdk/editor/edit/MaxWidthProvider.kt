/*
 * Screen width minus the activity margin on both sides, e.g. 1080 − 2×60 = 960.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.screenWidth

internal class MaxWidthProvider(private val activity: IxmeRioVideoEditorActivity) :
    () -> Int {
    override fun invoke(): Int {
        return activity.screenWidth() - activity.margin * 2
    }
}
