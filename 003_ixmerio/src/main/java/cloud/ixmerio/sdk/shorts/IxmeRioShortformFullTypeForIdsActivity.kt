package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.R
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class IxmeRioShortformFullTypeForIdsActivity : IxmeRioShortformFullTypeBaseActivity() {

    internal val fullSwipeFeedView: IxmeRioShortformFullTypeView by lazy {
        findViewById(R.id.activityShortsFullSwipeFeedView)
    }

    private val shortformIdsData: IxmeRioShortformIdsData? by lazy {
        // From API 33 the typed overload is used; older versions only have the untyped one, which
        // is deprecated from 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            intent.getParcelableExtra(EXTRA_SHORTFORM_IDS, IxmeRioShortformIdsData::class.java)
        } else {
            intent.getParcelableExtra(EXTRA_SHORTFORM_IDS)
        }
    }

    // Prevents launching more than one load-more request at a time
    internal val lock = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fullSwipeFeedView.setReferrer(shortformIdsData?.referrer)
        // A load-more task is installed only when an id list was passed. Without one, the feed
        // never asks for more.
        shortformIdsData?.let {
            it.ids?.let {
                fullSwipeFeedView.setMoreTask {
                    // getAndSet returns the previous value, so only the caller that flips false to
                    // true starts a load. Later calls return early while the flag stays set.
                    if(lock.getAndSet(true)) return@setMoreTask
                    // Launched in lifecycleScope, so the load is cancelled when this activity is
                    // destroyed.
                    lifecycleScope.launch {
                        loadMoreIds(this@IxmeRioShortformFullTypeForIdsActivity)
                    }
                }
            }
        }

    }

    /**
     * If the extra or its id list is missing, an empty list with no current id is submitted, so
     * the feed still initialises.
     */
    override fun init() {
        shortformIdsData?.ids
            ?.let {
                fullSwipeFeedView.submit(it, shortformIdsData?.currentId)
            }
            ?: run {
                fullSwipeFeedView.submit(listOf(), null)
            }
    }

    companion object {

        private const val EXTRA_SHORTFORM_IDS = "extra_shortform_ids"

        internal fun intent(
            context: Context,
            shortformIdsData: IxmeRioShortformIdsData
        ): Intent {
            // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP reuses an existing
            // instance and finishes any activities above it.
            return Intent(context, IxmeRioShortformFullTypeForIdsActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            )
                .putExtra(EXTRA_SHORTFORM_IDS, shortformIdsData)
        }

        internal fun startActivity(
            context: Context,
            shortformIdsData: IxmeRioShortformIdsData
        ) {
            // The transition options are used for one launch only. They are cleared afterwards so
            // later launches don't replay the animation.
            IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation?.let { activityOptionCompat ->
                context.startActivity(
                    intent(
                        context,
                        shortformIdsData
                    ), activityOptionCompat.toBundle()
                )
                IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation = null
            } ?: run {
                context.startActivity(
                    intent(
                        context,
                        shortformIdsData
                    )
                )
            }
        }

    }
}
