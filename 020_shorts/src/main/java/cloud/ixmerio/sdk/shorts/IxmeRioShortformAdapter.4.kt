/*
 * Connects a list of shortform items to a RecyclerView and gives each item view holder a lifecycle
 * tied to window attachment. Holders take their item in onBind. When a holder is attached it
 * subscribes to the listener's and the adapter's LiveData. For YouTube cards it also builds and
 * wires a YouTube view, and it undoes all of this when detached. Because observeForever is not
 * tied to a lifecycle, every observer added on attach must be removed on detach, or detached
 * holders keep receiving updates. releaseVideo reports a zero playback time to the web view and
 * then releases whichever player matches the type found at the last attach.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import kotlin.Pair
import kotlinx.coroutines.Job

/**
 * List diffing goes through shortformDiffCallback, and holders read items back through getItem.
 */
class IxmeRioShortformAdapter(
    private val listener : IxmeRioShortformAdapterListener
): ListAdapter<IxmeRioShortformData,RecyclerView.ViewHolder>(shortformDiffCallback) {

    /**
     * Every holder of this adapter shares this one LiveData, because the holders are inner
     * classes; each holder observes it only between attach and detach.
     */
    private val isBackgroundLiveData = MutableLiveData<Boolean>()

    /**
     * Receives the item a holder should show.
     */
    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    /**
     * Hooks that run when a holder's view enters or leaves the window; attach subscribes and
     * detach unsubscribes.
     */
    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    /**
     * Called when a holder is recycled.
     */
    interface Recycler{
        fun onRecycled()
    }


    /**
     * Declared inner so holders can reach listener, getItem and isBackgroundLiveData of the
     * enclosing adapter.
     */
    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        private var poster : ImageView ?= null
        private lateinit var cardParent : View



        private var initVideoPlayerJob : Job ?= null

        /**
         * These lateinit observers throw UninitializedPropertyAccessException if they are read
         * before being assigned.
         */
        private lateinit var clientInitializedObserver : Observer<IxmeRioShortformInitializedData>
        private lateinit var shortsInitializedObserver : Observer<IxmeRioShortformMetaData>
        private lateinit var shortsRemovedObserver : Observer<IxmeRioShortformMetaData>
        private lateinit var shortsPauseObserver : Observer<IxmeRioShortformReceiveSetVideoPause>
        private lateinit var shortsMuteObserver : Observer<IxmeRioShortformReceiveSetVideoMute>
        private lateinit var shortsSeekToObserver : Observer<IxmeRioShortformReceiveSetVideoSeekTime>
        private lateinit var enableSwipeDownObserver : Observer<Boolean>
        private lateinit var showCommentInputObserver : Observer<Boolean>
        private lateinit var focusCommentInputObserver :Observer<Boolean>
        private lateinit var writeCommentObserver :Observer<Boolean>
        private lateinit var productDataObserver : Observer<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>>
        private lateinit var bannerDataObserver : Observer<Pair<IxmeRioShortformIdentifier, String>>
        private lateinit var onEventDataObserver :Observer<IxmeRioShortformOnEventData>
        private lateinit var shareDataObserver :Observer<Pair<Context,IxmeRioShortformShareData>>
        private lateinit var shareUrlObserver :Observer<Pair<Context,String>>
        private lateinit var radiusObserver : Observer<Float>
        private lateinit var playablePositionObserver :  Observer<List<Int>>
        private lateinit var currentVisiblePositions : List<Int>
        private lateinit var visiblePositionObserver :  Observer<List<Int>>
        private lateinit var commentObserver : Observer<String>
        private lateinit var shownCommentInputObserver : Observer<Boolean>
        private lateinit var keyboardHeightObserver :  Observer<Int>
        private lateinit var commentInputHeightObserver :  Observer<Int>
        private lateinit var configurationChangedObserver : Observer<Boolean>
        private lateinit var volumeMuteObserver : Observer<Boolean>
        private lateinit var onBackPressedObserver : Observer<Boolean>
        private lateinit var attachedToWindowObserver : Observer<Boolean>
        private lateinit var detachedToWindowObserver : Observer<Boolean>
        private lateinit var isBackgroundObserver : Observer<Boolean>

        private lateinit var currentVideoUrls : ArrayList<String>

        private var checkedVideoDurationJob :Job ?= null

    }

    /**
     * Holder for cards played either by the ExoPlayer view or by an embedded YouTube view.
     */
    abstract inner class BasePlayerViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var playerView : IxmeRioExoPlayer ?= null

        /**
         * Returns an empty list when playerView is null.
         */
        override fun getVideoView(): List<View> {
            return listOfNotNull(
                playerView
            )
        }

        private lateinit var youtubeParent : ViewGroup
        var progressBar : View ?= null
        /**
         * Taken from the first card on each attach; releaseVideo uses it to choose which player to
         * release.
         */
        private var type : IxmeRioShortformCardType ?= null
        /**
         * Set by onBind; attach falls back to getItem(layoutPosition) while this is null.
         */
        private var data : IxmeRioShortformData ?= null
        var youtubeView : IxmeRioShortformYoutubeView ?= null

        /**
         * Both jobs are cancelled on detach.
         */
        var playJob : Job ?= null
        var progressBarJob : Job ?= null

        /**
         * These are separate fields from the private base-class fields of the same names, and they
         * are the instances added and removed here.
         */
        private lateinit var visiblePositionObserver :  Observer<List<Int>>
        private lateinit var isBackgroundObserver : Observer<Boolean>

        
        override fun onBind(data: IxmeRioShortformData) {
            // The qualifier is needed because the parameter named data shadows the property.
            this@BasePlayerViewHolder.data = data
        }

        override fun onViewAttachedToWindow() {
            // The base attach work runs before this holder's subscriptions.
            super.onViewAttachedToWindow()

            // The same instances must be passed to removeObserver in onViewDetachedFromWindow.
            listener.visiblePositionLiveData.observeForever(visiblePositionObserver)
            isBackgroundLiveData.observeForever(isBackgroundObserver)

            (data?: getItem(layoutPosition))?.let { item ->

                type = item.cards?.firstOrNull()?.playerType
                // Runs after type is set for this item.
                setResizeMode()

                // Only YouTube cards get extra setup here; NORMAL cards do nothing further in this
                // method.
                if(type == IxmeRioShortformCardType.YOUTUBE){
                    // A first card that does not convert to YouTube data skips all YouTube setup.
                    item.cards?.firstOrNull()?.toYoutube()?.let { data ->
                        if(youtubeParent.indexOfChild(youtubeView) < 0){
                            youtubeView = IxmeRioShortformYoutubeView(itemView.context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            }
                            youtubeParent.addView(youtubeView)
                        }



                        showYoutubeComponent(youtubeView,item,adapterPosition)
                        youtubeView?.setData(item.srn,data)
                        youtubeView?.setPoster(listener.requestManager,data.externalVideoThumbnail)
                        // On initialization the current playable positions are pushed to the
                        // observer at once, so the view acts on them without waiting for the next
                        // change.
                        youtubeView?.setOnInitializeListener {
                            initVideoPlayer()
                            listener.videoInitializedListener(item)

                            getPlayablePositionObserver().onChanged(
                                listener.playablePositionLiveData.value
                            )

                        }
                        // The duration arrives in milliseconds and is sent in seconds; 15000
                        // becomes 15.0.
                        youtubeView?.setOnDurationListener { duration ->
                            getWebView()?.onVideoDurationChanged(
                                IxmeRioShortformMessageOnVideoDurationChanged(
                                    item.srn,
                                    getVideoUrl(),
                                    (duration.toDouble() / 1000)
                                )
                            )
                        }
                        // The end of a YouTube video is reported to the web view as a loop.
                        youtubeView?.setOnEndedListener {
                            getWebView()?.onVideoLooped(IxmeRioShortformMessageOnVideoLooped(item.srn,youtubeView?.getVideoUrl()))
                        }
                        youtubeView?.setOnPlayingListener {
                            onPlayingChanged(this@IxmeRioShortformAdapter,this,item,it)
                        }
                        // Player errors are wrapped as FAILED_PLAYER before they reach the
                        // listener.
                        youtubeView?.setOnErrorListener {
                            listener.videoErrorListener.invoke(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_PLAYER,it))
                        }
                    }
                }
            }


        }

        override fun onViewDetachedFromWindow() {
            super.onViewDetachedFromWindow()
            playJob?.cancel()
            progressBarJob?.cancel()
            // Hides any spinner left visible because its job was cancelled.
            progressBar?.visibility = View.GONE
            listener.visiblePositionLiveData.removeObserver(visiblePositionObserver)
            isBackgroundLiveData.removeObserver(isBackgroundObserver)

            // Destroying and removing the view means the next attach builds a new one.
            youtubeView?.destroy()
            if(youtubeParent.indexOfChild(youtubeView) >= 0){
                youtubeParent.removeView(youtubeView)
            }
        }

        // Reports a playback time of 0 to the web view, then releases the active player.
        override fun releaseVideo() {
            // Reads the item at the current adapter position rather than the stored data.
            val data = getItem(adapterPosition)
            val urls = data?.cards?.mapNotNull { it.toNormal() }
        
            // If type was never set, neither branch runs and nothing is reported.
            if(type == IxmeRioShortformCardType.NORMAL){
                // Without a player nothing is reported.
                val player = playerView?:return
                // The URL comes from the NORMAL card at the player's current media index; with two
                // such cards, index 1 gives the second card's URL, and an index past the end gives
                // a null URL.
                getWebView()?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(data?.srn,urls?.getOrNull(player.getCurrentMediaItemIndex())?.videoUrl,0.0))
                player.clearListener()
                player.releasePlayer()
            }
            else if(type == IxmeRioShortformCardType.YOUTUBE){
                val youtubeView = youtubeView?:return
                getWebView()?.onVideoTimeUpdated(IxmeRioShortformMessageOnVideoTimeUpdated(data?.srn,youtubeView.getVideoUrl(),0.0))
                // Playback is rewound to the start before the YouTube view is released.
                youtubeView.seekTo(0)
                youtubeView.release()
            }
        }
    }


}
