package cloud.ixmerio.sdk.shorts

import androidx.recyclerview.widget.DiffUtil
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * The item callback IxmeRioShortformAdapter diffs its lists with (the adapter's inline object,
 * under the name its other parts use).
 */
internal class IxmeRioShortformDiffUtil : DiffUtil.ItemCallback<IxmeRioShortformData>() {
        /**
         * Items match only when they are equal, so an edited copy of an item counts as a removal
         * plus an insertion.
         */
        override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return oldItem == newItem
        }

        /**
         * Returning true means DiffUtil never dispatches a change update for items that already
         * matched by equality.
         */
        override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return true
        }
}
