/*
 * Forwards text from the comment dialog to the activity's throttled sendComment.
 */
package cloud.ixmerio.sdk.shorts

internal class MessageCallback(private val activity: IxmeRioShortformFullTypeActivity): (String) -> Unit  {
    override fun invoke(message: String) {
        activity.sendComment(message)
    }

}
