/*
 * Inflates the swipe detail layout with the detail view as parent, so View.inflate attaches it and
 * returns that parent.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.view.View

internal class DetailViewInflater(private val context: Context, private val view: IxmeRioShortformDetailTypeView) : () -> View {
    override fun invoke(): View = View.inflate(context, R.layout.view_short_form_detail_swipe_ixmerio, view)
}
