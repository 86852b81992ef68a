/*
 * Describes one shortform preview: constructor values choose what content to find, and body fields
 * set how the preview is laid out and behaves. Display values start as null or false and are
 * filled through the setters or the public fields directly. Inside the module, toRelated turns the
 * twelve constructor values into related data and toRequest turns ten of them into a network
 * request. Neither conversion carries any display setting, listener or handler.
 */
package cloud.ixmerio.sdk.shorts

import android.view.View

import androidx.annotation.FloatRange
import androidx.annotation.IntRange

import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.network.request.IxmeRioShortformRelatedRequest
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

import kotlin.jvm.JvmField

/**
 * The generated equals, hashCode, toString and copy cover only the constructor values, so a copy
 * gets the default display settings.
 */
data class IxmeRioShortformPreviewData(

    @JvmField var shortsId: String? = null,
    @JvmField var productId: String? = null,
    @JvmField var customerProductId: String? = null,
    @JvmField var name: String? = null,
    @JvmField var skus: List<String>? = null,
    @JvmField var url: String? = null,
    @JvmField var tags: List<String>? = null,
    @JvmField var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null,
    @JvmField var brands: List<String>? = null,
    @JvmField var shuffle: Boolean = false,
    @JvmField var isMuted: Boolean = false,
    @JvmField var referrer: String? = null,

) {
    @JvmField
    var height: Int? = null

    @JvmField
    var width: Int? = null

    @JvmField
    var marginTop: Int? = null

    @JvmField
    var marginBottom: Int? = null

    @JvmField
    var marginLeft: Int? = null

    @JvmField
    var marginRight: Int? = null

    @JvmField
    var radius: Float? = null

    @JvmField
    var canTransition: Boolean? = null

    @JvmField
    var isAutoClosed: Boolean? = null

    @JvmField
    var canVibrated: Boolean? = null

    @JvmField
    var useCloseButton: Boolean? = null

    @JvmField
    var position: IxmeRioPreviewPositionConfig? = null

    @JvmField
    var enabledSwipeOut : Boolean? = null

    /**
     * Unlike the nullable flags, this flag and useCustomAction default to false and cannot mark an
     * unset state.
     */
    @JvmField
    var isEnabledVolumeKey : Boolean = false

    @JvmField
    var maxCount : Int? = null

    @JvmField
    var useCustomAction: Boolean = false

    /**
     * This field's setter is the only one that accepts null, which lets a caller clear a listener.
     */
    @JvmField
    var onClickListener : View.OnClickListener? = null

    var handler : IxmeRioShortformHandler? = null

    fun setHeight(@IntRange(from = 1) height: Int) {
        this.height = height
    }

    fun setWidth(@IntRange(from = 1) width: Int) {
        this.width = width
    }

    fun setMarginTop(marginTop: Int) {
        this.marginTop = marginTop
    }

    fun setMarginBottom(marginBottom: Int) {
        this.marginBottom = marginBottom
    }

    fun setMarginLeft(marginLeft: Int) {
        this.marginLeft = marginLeft
    }

    fun setMarginRight(marginRight: Int) {
        this.marginRight = marginRight
    }

    fun setRadius(@FloatRange(from = 0.0) radius: Float) {
        this.radius = radius
    }

    /**
     * These setters take non-null values, so a flag that has been set can go back to null only
     * through the field.
     */
    fun setCanTransition(canTransition: Boolean) {
        this.canTransition = canTransition
    }

    fun setIsAutoClosed(isAutoClosed: Boolean) {
        this.isAutoClosed = isAutoClosed
    }

    fun setCanVibrated(canVibrated: Boolean) {
        this.canVibrated = canVibrated
    }

    fun setUseCloseButton(useCloseButton: Boolean) {
        this.useCloseButton = useCloseButton
    }

    fun setPosition(position: IxmeRioPreviewPositionConfig) {
        this.position = position
    }

    fun setEnabledSwipeOut(enableSwipeOut : Boolean) {
        this.enabledSwipeOut = enableSwipeOut
    }

    fun setEnabledVolumeKey(isEnabledVolumeKey : Boolean) {
        this.isEnabledVolumeKey = isEnabledVolumeKey
    }

    /**
     * No bound is applied, so 0 or a negative count is stored unchanged.
     */
    fun setMaxCount(maxCount : Int) {
        this.maxCount = maxCount
    }

    fun setUseCustomAction(useCustomAction: Boolean) {
        this.useCustomAction = useCustomAction
    }

    fun setOnClickListener(onClickListener : View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    internal fun toRelated(): IxmeRioShortformRelatedData {
        return IxmeRioShortformRelatedData(
            shortsId = shortsId,
            productId = productId,
            customerProductId = customerProductId,
            name = name,
            skus = skus,
            url = url,
            tags = tags,
            tagSearchOperator = tagSearchOperator,
            brands = brands,
            shuffle = shuffle,
            isMuted = isMuted,
            referrer = referrer
        )
    }

    /**
     * isMuted and referrer are left out, so they never reach the request.
     */
    internal fun toRequest() : IxmeRioShortformRelatedRequest {
        return IxmeRioShortformRelatedRequest(
            shortsId = shortsId,
            productId = productId,
            customerProductId = customerProductId,
            name = name,
            skus = skus,
            url = url,
            tags = tags,
            tagSearchOperator = tagSearchOperator,
            brands = brands,
            shuffle = shuffle
        )
    }
}
