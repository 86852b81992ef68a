/*
 * Supplies, as a no-argument function, the swipe layout inflated into the given detail view.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import cloud.ixmerio.sdk.R

internal class IxmeRioShortformDetailSwipeInflater(
    private val context: Context,
    private val view: IxmeRioShortformDetailTypeView
) : () -> View {
    override fun invoke(): View {
        // With a non-null root, inflation attaches the layout to view and returns view itself.
        return ConstraintLayout.inflate(
            context,
            R.layout.view_short_form_detail_swipe_ixmerio,
            view
        )
    }
}
