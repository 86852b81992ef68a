/*
 * Passes a preview popup's data to a full-screen feed through a static map keyed by a fresh
 * session id. newIntent stores the data, and the handler if there is one, under that id and puts
 * the id in the intent. The activity looks the data up by ixmerioSessionId. onCreate configures
 * the feed view from the data, init submits the preview's shortform ids with the first as the
 * starting one, and onDestroy removes the map entry.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * The full-screen viewer a tap on the preview popup opens: it plays the preview's shortforms
 * (then their related ones) from the first one.
 */
class IxmeRioShortsViewerActivity : IxmeRioShortformDetailTypeBaseActivity() {

    /**
     * Lazy, so the lookup waits until first use; it is null when the map has no entry for this
     * session id.
     */
    private val previewData by lazy { previewDataMap[ixmerioSessionId] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without preview data the feed view stays unconfigured, and init then submits an empty
        // list with no start id.
        val data = previewData ?: return
        fullSwipeFeedView.ixmerioSessionId = ixmerioSessionId
        fullSwipeFeedView.handler = handler
        fullSwipeFeedView.setReferrer(data.referrer)
        fullSwipeFeedView.setMuted(data.isMuted)
        fullSwipeFeedView.setRelatedData(data.relatedData)
    }

    override fun init() {
        val list = previewData?.data.orEmpty()
        // Each shortform becomes an id entry without payload; for shortforms a, b and c, three ids
        // are submitted and a is the start.
        fullSwipeFeedView.submit(list.map { IxmeRioShortformIdData(shortsId = it.shortsId) }, list.firstOrNull()?.shortsId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and frees this session's entry so the static map does not
        // keep it.
        previewDataMap.remove(ixmerioSessionId)
    }

    companion object {
        enum class PreviewType { NORMAL }

        /**
         * What the preview hands over: its shortforms, its related query, mute state and handler.
         */
        class PreviewData(
            val data: List<IxmeRioShortformData>,
            val canClose: Boolean,
            val startWith: PreviewType,
            val relatedData: IxmeRioShortformRelatedData?,
            val isMuted: Boolean,
            val isNativeEventTrace: Boolean,
            val parentSrn: String?,
            val referrer: String?,
            val handler: IxmeRioShortformHandler?,
        )

        /**
         * Static, so an entry outlives the activity until onDestroy removes it; the keys are the
         * ids newIntent makes.
         */
        private val previewDataMap = HashMap<String?, PreviewData>()

        fun newIntent(context: Context, data: PreviewData): Intent {
            /**
             * A new id for each launch keys both the preview data and the handler.
             */
            val sessionId = cloud.ixmerio.sdk.common.IxmeRioCommon.makeIxmerioSeesionId()
            previewDataMap[sessionId] = data
            /**
             * The handler is registered under the same id only when the preview supplied one.
             */
            data.handler?.let { handlers[sessionId] = it }
            return Intent(context, IxmeRioShortsViewerActivity::class.java)
                .putExtra(EXTRA_IXMERIO_SESSION_ID, sessionId)
        }
    }
}
