package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The id-list full-type feed's next page (written for IxmeRioShortformFullTypeForIdsActivity, as
 * the 020 id-list paging tasks do it): asks the host's more listener (suspend first, else future)
 * for the next ids and appends them. The activity's lock is released once they are in, or at
 * once when no ids came back.
 */
internal suspend fun loadMoreIds(activity: IxmeRioShortformFullTypeForIdsActivity) {
    val moreData = withContext(Dispatchers.IO) {
        if (IxmeRioShortform.moreSuspendListener != null) {
            MoreShortformIdsFetch(IxmeRioShortform.moreSuspendListener)()
        } else {
            MoreFutureShortformIdsFetch(IxmeRioShortform.moreFutureListener)()
        }
    }
    val ids = moreData?.ids
    if (ids == null) {
        activity.lock.set(false)
        return
    }
    activity.fullSwipeFeedView.more(ids, moreData.hasMore ?: false) {
        activity.lock.set(false)
    }
}
