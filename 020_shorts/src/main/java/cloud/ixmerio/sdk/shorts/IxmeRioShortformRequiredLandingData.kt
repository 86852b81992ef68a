/*
 * Carries the settings needed to open a landing screen, adding a session id, a shorts id and a
 * mute flag to the inherited filter fields, in a Parcelable form.
 */
package cloud.ixmerio.sdk.shorts

import android.os.Parcelable

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

import kotlinx.parcelize.Parcelize

/**
 * Each field is a constructor property, so Parcelize writes all eight, including the overridden
 * filters; isMuted is nullable, so null stays distinct from false.
 */
@Parcelize
@Keep
data class IxmeRioShortformRequiredLandingData(
    val ixmerioSessionId: String?,
    val shortsId: String?,
    val isMuted: Boolean?,
    override val shortsCollectionId: String?,
    override val tags: List<String>?,
    override val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    override val brands: List<String>?,
    override val skus: List<String>?,
) : IxmeRioShortformRequiredSettingData(
    shortsCollectionId = shortsCollectionId,
    tags = tags,
    tagSearchOperator = tagSearchOperator,
    brands = brands,
    skus = skus,
), Parcelable
