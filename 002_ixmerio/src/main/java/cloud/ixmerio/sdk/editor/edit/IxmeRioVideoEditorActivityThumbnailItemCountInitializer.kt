/*
 * Counts the thumbnails needed to span maxWidth at 45 dp each, rounding up; if 45.toDp gives 135,
 * a width of 1000 yields 8.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.toDp
import kotlin.math.ceil

internal class IxmeRioVideoEditorActivityThumbnailItemCountInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> Int {
    override fun invoke() = ceil(activity.maxWidth / 45.toDp(activity)).toInt()
}
