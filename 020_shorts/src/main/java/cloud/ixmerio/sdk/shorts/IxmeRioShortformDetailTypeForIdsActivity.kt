/*
 * Shows a full-swipe shorts feed for a given list of ids, handed to the activity through a static
 * map keyed by session id. The companion's intent() stores the ids data, and any handler, in that
 * map before building the intent, so the lazy lookup here finds it. onCreate configures the feed
 * view and wires paging listeners, and init submits the ids. Trace events fire when the initial
 * list loads and again in onDestroy, which also removes the map entry.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.os.Bundle

class IxmeRioShortformDetailTypeForIdsActivity : IxmeRioShortformDetailTypeBaseActivity() {

    /**
     * Read from the map on first use, not from the intent extra; null if intent() never stored
     * data for this session id or the entry was already removed.
     */
    private val shortformIdsData by lazy {
        shortformIdsDataMap[ixmerioSessionId]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IxmeRioShortform.run {
            clearTransitionBitmap()
            fullSwipeFeedView.setReferrer(shortformIdsData?.referrer)
            fullSwipeFeedView.setMuted(shortformIdsData?.isMuted ?: false)
            fullSwipeFeedView.ixmerioSessionId = ixmerioSessionId
            fullSwipeFeedView.handler = this@IxmeRioShortformDetailTypeForIdsActivity.handler

            // 이전/다음 목록 요청 리스너 (suspend 우선, 없으면 future)
            shortformIdsData?.let { data ->
                when {
                    // Suspend listeners take precedence; if neither more-listener is set, no
                    // previous/next paging is attached.
                    moreSuspendListener != null -> {
                        fullSwipeFeedView.setShortformIdsData(data, moreSuspendListener, previousSuspendListener)
                    }

                    moreFutureListener != null -> {
                        fullSwipeFeedView.setShortformIdsData(data, moreFutureListener, previousFutureListener)
                    }
                }
            }
        }

        fullSwipeFeedView.getInitializeSuccessLiveData().observe(this) {
            // Only the first item of the initial list is traced; an empty list or a null srn sends
            // nothing.
            val srn = it.shortsList?.firstOrNull()?.srn
            if (srn != null) {
                fullSwipeFeedView.sendEventTrace(
                    srn = srn,
                    eventName = "DETAIL_ON_PLAYER_SHOW",
                    eventType = "VIEW",
                    eventCategory = "DETAIL",
                    ixmerioSessionId = ixmerioSessionId
                )
            }
        }
    }

    override fun init() {
        // Missing data or null ids still submits an empty list, so the view initializes with no
        // items.
        shortformIdsData?.ids?.let {
            fullSwipeFeedView.submit(it, shortformIdsData?.currentId)
        } ?: run {
            fullSwipeFeedView.submit(emptyList(), null)
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // Another activity reusing this session id needs intent() to store its data again.
        shortformIdsDataMap.remove(ixmerioSessionId)

        val list = fullSwipeFeedView.getShortsList()
        val currentIndex = fullSwipeFeedView.getCurrentIndex()
        // getOrNull covers an index outside the list, such as index 0 on an empty list, which
        // sends no dismiss event.
        val srn = list.getOrNull(currentIndex)?.srn
        if(srn != null) {
            fullSwipeFeedView.sendEventTrace(
                srn = srn,
                eventName = "DETAIL_ON_PLAYER_DISMISS",
                eventType = "VIEW",
                eventCategory = "DETAIL",
                ixmerioSessionId = ixmerioSessionId
            )
        }
    }

    companion object {
        private const val EXTRA_SHORTFORM_IDS = "extra_shortform_ids"
        /**
         * Keys are nullable, so every activity opened with a null session id shares one entry.
         */
        internal val shortformIdsDataMap: HashMap<String?, IxmeRioShortformIdsData?> =
            HashMap()

        /**
         * 숏폼 상세를 보여주는 Activity 의 Intent 를 반환한다.
         */
        internal fun intent(
            context: Context,
            shortformIdsData: IxmeRioShortformIdsData,
            handler: IxmeRioShortformHandler?,
            ixmerioSessionId: String?
        ): Intent {
            if (handler != null) {
                handlers[ixmerioSessionId ?: ""] = handler
                // The handler also becomes the global one, so the most recently opened activity's
                // handler replaces any earlier one.
                IxmeRioShortform.handler = handler
            }
            shortformIdsDataMap[ixmerioSessionId] = shortformIdsData
            return Intent(context, IxmeRioShortformDetailTypeForIdsActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_SHORTFORM_IDS, shortformIdsData)
                .putExtra("extra_ixmerio_session_id", ixmerioSessionId)
        }

        internal fun startActivity(
            context: Context,
            shortformIdsData: IxmeRioShortformIdsData,
            handler: IxmeRioShortformHandler?,
            ixmerioSessionId: String?
        ) {
            // When preview transition options are set, they are passed as the start bundle;
            // otherwise the activity starts without options.
            val compat = IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation
            if (compat != null) {
                context.startActivity(
                    intent(context, shortformIdsData, handler, ixmerioSessionId),
                    compat.toBundle()
                )
            } else {
                context.startActivity(intent(context, shortformIdsData, handler, ixmerioSessionId))
            }
        }
    }
}
