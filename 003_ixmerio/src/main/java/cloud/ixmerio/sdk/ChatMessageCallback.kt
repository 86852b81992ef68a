package cloud.ixmerio.sdk

/**
 * Sends a message typed in the chat input dialog to the player page through the activity's view
 * model.
 */
internal class ChatMessageCallback(
    private val activity: IxmeRioPlayerActivity
) : (String) -> Unit {
    override fun invoke(message: String) {
        activity.viewModel.sendChatMessage(message)
    }
}
