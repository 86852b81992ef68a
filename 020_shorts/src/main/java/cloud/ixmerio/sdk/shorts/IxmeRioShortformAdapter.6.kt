/*
 * Adapts a list of short-form video entries into RecyclerView rows, and each row's holder reacts
 * to LiveData streams exposed by the listener rather than only to binding. A holder acts only when
 * its adapterPosition appears in the listener's visible or playable position lists, so keyboard,
 * comment, seek, pause and back-press events reach the one card that is playing. Visibility
 * changes switch a holder's web view between active and inactive, and move its video between
 * playing and poster. Mute state is shared across holders through currentMutedWhenStart, and
 * player setup runs as a cancellable coroutine in the listener owner's lifecycleScope.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener,
    internal var ixmerioSessionId: String? = null,
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * DiffUtil first matches old and new rows with areItemsTheSame, then calls
         * areContentsTheSame only on matched pairs to decide whether a row must be rebound.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<IxmeRioShortformData>() {
            override fun areContentsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData,
            ): Boolean {
                return oldItem == newItem
            }

            override fun areItemsTheSame(
                oldItem: IxmeRioShortformData,
                newItem: IxmeRioShortformData,
            ): Boolean {
                // Rows count as the same entry when srn matches, even if other fields changed; the
                // equality check above then triggers a rebind for those changes.
                return oldItem.srn == newItem.srn
            }
        }
    }

    /**
     * Starts at -1, which savePreviousSrn's range check rejects, so previousSrn stays null until a
     * valid position is stored here.
     */
    private var lastPlayedPosition = -1

    /**
     * Passed as the earlier entry when a card's web view reports the detail page as active.
     */
    private var previousSrn:String? = null

    /**
     * Shared by every holder: the mute observer writes it, and the visible-position observer reads
     * it when a card comes into view, so a mute choice carries over to the next card shown.
     */
    internal var currentMutedWhenStart:Boolean = true

    private fun savePreviousSrn() {
        // Guards against stale positions after the list shrinks, e.g. lastPlayedPosition 5 with
        // itemCount 3 leaves previousSrn unchanged.
        if(lastPlayedPosition in 0 until itemCount){
            this.previousSrn = getItem(lastPlayedPosition).srn
        }
    }


    interface Recycler {
        fun onRecycled()
    }

    interface Binder {
        fun onBind(data: IxmeRioShortformData)
    }

    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }


    /**
     * Inner class, so holders read adapter state such as ixmerioSessionId and
     * currentMutedWhenStart directly; subclasses supply the player, web view and the two coroutine
     * bodies.
     */
    abstract inner class BaseViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), ViewDetector, Binder, Recycler {

        private val cardParent: View = itemView.findViewById(R.id.cardParent)
        private val poster: ImageView? = itemView.findViewById(R.id.poster)

        /**
         * Shared by the playable-position and pause observers; each cancels it before launching,
         * so only the latest setup or pause runs for this holder.
         */
        private var initVideoPlayerJob: Job? = null
        /**
         * Positions for which the attached callback has fired without a matching detached
         * callback, so each callback fires once per entry or exit.
         */
        private val currentVisiblePositions: MutableList<Int> = mutableListOf()

        abstract val videoUrl: String?

        abstract val webView: IxmeRioShortformWebView?

        abstract val videoView: List<View>


        abstract fun releaseVideo()

        abstract fun setResizeMode()

        abstract fun setVideoMute()

        abstract fun setVideoUnmute()

        protected abstract suspend fun playablePositionObserverCoroutine(adapter: IxmeRioShortformAdapter, data: List<Int>, holder: IxmeRioShortformAdapter.BaseViewHolder)

        protected abstract suspend fun shortsPauseObserverCoroutine(adapter: IxmeRioShortformAdapter, holder: IxmeRioShortformAdapter.BaseViewHolder, data: IxmeRioShortformReceiveSetVideoPause)

        abstract fun seekTo(position: Long)

        // Returns null when the position is not in the current list
        protected fun getItem(position: Int):IxmeRioShortformData?{
            // A position outside the current list, such as NO_POSITION (-1) after the row is
            // removed, makes the list lookup throw; runCatching turns that into null.
            return kotlin.runCatching {
                this@IxmeRioShortformAdapter.getItem(position)
            }.getOrNull()
        }

        private val onBackPressedObserver = Observer<Boolean?> { isPressed ->
            if(isPressed == null) return@Observer
            // Many holders may observe the same back-press stream; only one whose position is
            // playable forwards it to its web view.
            if (listener.playablePositionLiveData.value?.contains(adapterPosition) == true){
                webView?.onBackPressed()
            }
        }

        private val volumeMuteObserver = Observer<Boolean?> { isMuted ->
            if(isMuted == null) return@Observer
            val audio: AudioManager? = itemView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Muted when requested, or when not requested but the music stream volume is 0; with
            // no AudioManager it stays unmuted. E.g. isMuted false and volume 0 gives mute true.
            val mute = if(!isMuted) audio?.let { it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 }?:false else true
            val item = getItem(adapterPosition) ?: return@Observer
            val data: IxmeRioShortformCardData? = item.cards?.firstOrNull()

            // The card's video URL tags the message: videoUrl for a normal card, externalVideoUrl
            // for a YouTube card, otherwise null.
            webView?.bridgeInterface?.shortsMuteLiveData?.value = IxmeRioShortformReceiveSetVideoMute(
                when {
                    data?.isNormal() == true -> data.toNormal()?.videoUrl
                    data?.isYoutube() == true -> data.toYoutube()?.externalVideoUrl
                    else -> null
                },
                mute
            )
        }

        private val configurationChangedObserver = Observer<Boolean?> { isChanged ->
            if(isChanged == null) return@Observer
            // Subclasses recompute how the video fits its view after a configuration change.
            setResizeMode()
        }

        private val commentInputHeightObserver = Observer<Int> { keyboardHeight ->
            val position =listener.playablePositionLiveData.value
            // Only the playable card resizes its comment input to match the reported height.
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.setCommentInputHeight(keyboardHeight)
                }
            }
        }

        private val keyboardHeightObserver = Observer<Int> { keyboardHeight ->
            val position =listener.playablePositionLiveData.value
            // Only the playable card shifts its comment list up by the keyboard height.
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.setCommentListMarginBottom(keyboardHeight)
                }
            }

        }
        private val commentObserver = Observer<String> { text ->
            if(text.isEmpty()) return@Observer
            val position =listener.playablePositionLiveData.value
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.sendShortsCommentInputValue(text)
                }
            }

        }

        private val shownCommentInputObserver = Observer<Boolean?> { isShown ->
            if(isShown == null) return@Observer
            val position =listener.playablePositionLiveData.value
            // Only the playable card learns that the native comment input was shown or hidden.
            if (position?.contains(adapterPosition) == true){
                webView?.let {
                    it.onCommentNativeInputShown(isShown)
                }
            }

        }

        private val visiblePositionObserver = Observer<List<Int>> {
            // Detail view only: attach and detach callbacks fire on transitions, tracked in
            // currentVisiblePositions.
            if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE){
                val data = getItem(adapterPosition) ?: return@Observer
                if (it.contains(adapterPosition)){
                    if (!currentVisiblePositions.contains(adapterPosition)){
                        if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE){
                            listener.onShortsAttachedListener(data)
                        }
                        currentVisiblePositions.add(adapterPosition)
                    }
                }else{
                    if (currentVisiblePositions.contains(adapterPosition)){
                        if(listener.type == IxmeRioShortform.ViewType.DETAIL_TYPE){
                            listener.onShortsDetachedListener(data)
                        }
                        currentVisiblePositions.remove(adapterPosition)
                    }
                }
            }

            if (it.contains(adapterPosition)){
                val item = getItem(adapterPosition) ?: return@Observer
                val audio: AudioManager? = itemView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Same rule as the mute observer, but driven by the shared currentMutedWhenStart,
                // so a newly visible card starts with the last chosen mute state.
                val mute = if(!currentMutedWhenStart)audio?.let { it.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 }?:false else true
                val data = item.cards?.firstOrNull()
                webView?.bridgeInterface?.shortsMuteLiveData?.value = IxmeRioShortformReceiveSetVideoMute(
                    when {
                        data?.isNormal() == true -> data.toNormal()?.videoUrl
                        data?.isYoutube() == true -> data.toYoutube()?.externalVideoUrl
                        else -> null
                    },
                    mute
                )
                // Activation waits until exactly one position is visible, meaning the scroll has
                // settled on this card; while two cards share the screen neither activates.
                if(it.size == 1 ){
                    savePreviousSrn()
                    if(webView?.isInitialized() == true){
                        // Checking isActive first keeps repeated emissions from resending the
                        // session and page-active messages; the active message carries the full
                        // list, previousSrn, this srn and the position.
                        if(webView?.isActive() == false){
                            webView?.onChangedSessionInfo(ixmerioSessionId)
                            webView?.onShortsDetailPageActive(listener.shortsCurrentListLiveData.value?: listOf(), previousSrn, item.srn, adapterPosition)

                            webView?.setActive(true)
                        }
                    }

                }
            }else{

                // The inactive message is sent only for a web view that was initialized and
                // active, but deactivation, releasing the video and showing the poster always
                // happen when off screen.
                if (webView?.isInitialized() == true && webView?.isActive() == true){
                    val item = getItem(adapterPosition) ?: return@Observer
                    webView?.onShortsDetailPageInactive(item.srn, adapterPosition)

                }
                webView?.setActive(false)
                releaseVideo()
                videoView.forEach {
                    it.visibility = View.INVISIBLE
                }
                poster?.visibility = View.VISIBLE

            }
        }



        private val playablePositionObserver = Observer<List<Int>> {
            // Rapid changes to the playable list would otherwise start overlapping player setups
            // for the same holder.
            initVideoPlayerJob?.cancel()
            initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                playablePositionObserverCoroutine(this@IxmeRioShortformAdapter, it, this@BaseViewHolder)
            }

        }

        private val radiusObserver = Observer<Float?> {
            if(it == null) return@Observer
            // Applies the corner radius to the card container whenever a non-null value is
            // emitted.
            cardParent.setCornerRounded(it)
        }



        /**
         * This and the forwarders below skip null and pass the value to the listener without any
         * position check, so every observing holder forwards it.
         */
        private val showCommentInputObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.showCommentInputListener(it)
        }

        private val focusCommentInputObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.focusCommentInputListener(it)
        }

        private val writeCommentObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.writeCommentListener(it)
        }

        private val enableSwipeDownObserver = Observer<Boolean?> {
            if(it == null) return@Observer
            listener.enableSwipeDownListener(it)
        }

        private val shareDataObserver = Observer<Pair<String, String?>?> {
            if(it == null) return@Observer
            // The second element may be null, and the listener receives it as is.
            listener.shareDataListener(it.first, it.second)
        }

        private val shareUrlObserver = Observer<Pair<String,String>?> {
            if(it==null) return@Observer
            listener.shareUrlListener(it.first, it.second)
        }



        private val productDataObserver = Observer<Pair<String?, String?>?> {
            if(it == null) return@Observer
            listener.productDataListener(it.first, it.second)
        }

        private val onEventDataObserver = Observer<IxmeRioShortformOnEventData?> { data ->
            if(data == null) return@Observer
            listener.onEventDataListener(data)
        }

        private val bannerDataObserver = Observer<Pair<String?, String?>?> {
            if(it == null) return@Observer
            listener.bannerDataListener(it.first, it.second)
        }

        private val shortsSeekToObserver = Observer<IxmeRioShortformReceiveSetVideoSeekTime?> {
            if(it == null) return@Observer
            // Seeks only if the row still maps to a list entry and its position is playable.
            if (getItem(adapterPosition) == null) return@Observer
            val position =listener.playablePositionLiveData.value

            if (position?.contains(adapterPosition) == true){
                // The time is scaled by 1000 and truncated, e.g. 2.5 becomes 2500.
                seekTo((it.seekTime*1000).toLong())
            }

        }

        private val shortsMuteObserver = Observer<IxmeRioShortformReceiveSetVideoMute?> {
            if(it == null) return@Observer
            val data = getItem(adapterPosition) ?: return@Observer
            // Written before the player is changed so the next card that becomes visible starts in
            // this mute state.
            currentMutedWhenStart = it.mute
            webView?.setMuted(it.mute)
            when(it.mute){
                true ->{
                    setVideoMute()
                }
                false ->{
                    setVideoUnmute()
                }

            }
            // Reports the applied state back to the web view with the entry's srn and this
            // holder's videoUrl.
            webView?.onVideoMuted(IxmeRioShortformMessageOnVideoMuted(data.srn,
                videoUrl, it.mute))
        }

        private val shortsPauseObserver = Observer<IxmeRioShortformReceiveSetVideoPause?> {
            if(it==null)return@Observer
            if (getItem(adapterPosition) == null) return@Observer
            val position =listener.playablePositionLiveData.value

            if (position?.contains(adapterPosition) == true){
                // A pause cancels any pending player setup for this holder, and a later playable
                // change cancels a pending pause the same way.
                initVideoPlayerJob?.cancel()

                initVideoPlayerJob = listener.owner.lifecycleScope.launch {
                    shortsPauseObserverCoroutine(this@IxmeRioShortformAdapter, this@BaseViewHolder, it)
                }
            }
        }

    }


}
