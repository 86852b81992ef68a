package cloud.ixmerio.sdk.shorts

import android.view.animation.Animation

/**
 * The detail view's fade-in end: the holder's playback restarts once its player is shown.
 */
internal class FadeInListener(
    private val adapter: IxmeRioShortformAdapter,
    private val holder: IxmeRioShortformAdapter.BasePlayerViewHolder,
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        holder.playVideo()
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}
