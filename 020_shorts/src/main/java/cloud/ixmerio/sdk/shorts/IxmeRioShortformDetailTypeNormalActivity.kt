/*
 * intent() places the parcelable landing data and options in extras, while the handler and related
 * data, which cannot travel in an intent, go into static maps keyed by session id. onCreate reads
 * the extras and the related data back and passes them to fullSwipeFeedView; init() hands it the
 * landing data. start() builds the same intent and adds the preview transition options when they
 * are set.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The full-screen shortform feed opened by IxmeRioShortform.play: it loads the collection (or the
 * related shortforms of a preview) starting at the given shortform.
 */
class IxmeRioShortformDetailTypeNormalActivity : IxmeRioShortformDetailTypeBaseActivity() {

    /**
     * Lazy, so the extra is read from the intent on first use; it is null when the extra is
     * missing.
     */
    private val requiredData by lazy {
        intent.getParcelableExtra<IxmeRioShortformRequiredLandingData>(EXTRA_REQUIRED_DATA)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullSwipeFeedView.ixmerioSessionId = ixmerioSessionId
        fullSwipeFeedView.handler = handler
        fullSwipeFeedView.setReferrer(intent.getStringExtra(EXTRA_REFERRER))
        // Mute is applied only when the landing data and its isMuted are both present; otherwise
        // the view keeps its own setting.
        requiredData?.isMuted?.let { fullSwipeFeedView.setMuted(it) }
        if (intent.getBooleanExtra(EXTRA_SHUFFLE, false)) fullSwipeFeedView.enableShuffle()
        // An absent extra gives 0, the start of the video.
        fullSwipeFeedView.seekToStarted(intent.getLongExtra(EXTRA_START_POSITION_MS, 0L))
        // remove() hands the related data over and drops the entry, so a later onCreate for the
        // same session gets null.
        fullSwipeFeedView.setRelatedData(relatedDataMap.remove(ixmerioSessionId))
    }

    override fun init() {
        fullSwipeFeedView.submit(requiredData)
    }

    companion object {
        private const val EXTRA_REQUIRED_DATA = "extra_required_data"
        private const val EXTRA_START_POSITION_MS = "extra_start_position_ms"
        private const val EXTRA_SHUFFLE = "extra_shuffle"
        private const val EXTRA_REFERRER = "extra_referrer"
        private const val EXTRA_IS_ENTER_PREVIEW = "extra_is_enter_preview"

        // Related data holds a handler and is not parcelable: it is handed over per session.
        private val relatedDataMap = HashMap<String?, IxmeRioShortformRelatedData?>()

        internal fun intent(
            context: Context,
            requiredData: IxmeRioShortformRequiredLandingData,
            handler: IxmeRioShortformHandler?,
            isEnterPreview: Boolean = false,
            startPositionMs: Long = 0L,
            shuffle: Boolean = false,
            relatedData: IxmeRioShortformRelatedData? = null,
            referrer: String? = null,
        ): Intent {
            if (handler != null) {
                // A null session id is stored under "" here, while relatedDataMap keys it as null.
                handlers[requiredData.ixmerioSessionId ?: ""] = handler
            }
            relatedData?.let { relatedDataMap[requiredData.ixmerioSessionId] = it }
            // The new-task flag is always set, so any context, not only an activity, can start the
            // feed.
            return Intent(context, IxmeRioShortformDetailTypeNormalActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_REQUIRED_DATA, requiredData)
                .putExtra(EXTRA_IXMERIO_SESSION_ID, requiredData.ixmerioSessionId)
                .putExtra(EXTRA_START_POSITION_MS, startPositionMs)
                .putExtra(EXTRA_SHUFFLE, shuffle)
                .putExtra(EXTRA_REFERRER, referrer)
                .putExtra(EXTRA_IS_ENTER_PREVIEW, isEnterPreview)
        }

        internal fun start(
            context: Context,
            requiredData: IxmeRioShortformRequiredLandingData,
            handler: IxmeRioShortformHandler?,
            isEnterPreview: Boolean = false,
            startPositionMs: Long = 0L,
            shuffle: Boolean = false,
            relatedData: IxmeRioShortformRelatedData? = null,
            referrer: String? = null,
        ) {
            val intent = intent(context, requiredData, handler, isEnterPreview, startPositionMs, shuffle, relatedData, referrer)
            // Shared transition options: when set, they go along as the start bundle; otherwise
            // the activity starts with none.
            val compat = IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation
            if (compat != null) {
                context.startActivity(intent, compat.toBundle())
            } else {
                context.startActivity(intent)
            }
        }
    }
}
