/*
 * Gathers the public entry points of the shortform player and the process-wide settings and
 * callbacks that its screens read. Each play or intent call packs its arguments into an
 * IxmeRioShortformRequiredLandingData with a fresh session id and hands it to one of the detail or
 * full-type activities. Listeners, the handler, view visibility, system bar colours, resize and
 * soft-input modes live in the companion as mutable statics, so a setter must run before the
 * screen that reads it is opened. Preview popups and the shared-element transition state are also
 * driven from here, and the transition state must be cleared before a new transition can be built.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Parcelable
import android.webkit.WebView

import androidx.annotation.Keep
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.IxmeRioSoftInputMode
import cloud.ixmerio.sdk.common.webview.IxmeRioBridgeInterface
import cloud.ixmerio.sdk.network.IxmeRioShortformServiceImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Instances carry no state; every entry point and setting lives in the companion object, so Java
 * callers use the static methods.
 */
@Keep
class IxmeRioShortform {


    @Keep
    enum class CardViewType {
        CARD_TYPE0,
        CARD_TYPE1,
        CARD_TYPE2
    }

    @Keep
    enum class PlayableType {
        FIRST,
        CENTER,
        ALL
    }

    @Keep
    enum class ViewType{
        CARD_TYPE0,
        CARD_TYPE1,
        CARD_TYPE2,
        VERTICAL_TYPE0,
        VERTICAL_TYPE1,
        VERTICAL_TYPE2,
        HORIZONTAL_TYPE0,
        HORIZONTAL_TYPE1,
        HORIZONTAL_TYPE2,
        DETAIL_TYPE,
        EMPTY,
        // the old full-type feed's view type (003 IxmeRioShortformFullTypeView)
        FULL
    }

    companion object{
        /**
         * Shared by the whole process and keyed by string; entries stay until clearRestoredHolder
         * empties the entire map.
         */
        internal val restoredHolderMap = HashMap<String, Parcelable>()
        /**
         * Built once by setPreviewTransitionAnimation and left in place until
         * clearTransitionBitmap resets it together with transitionBitmap.
         */
        internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? = null
        internal var transitionBitmap: Bitmap? = null

        /**
         * Starts as a default handler; setHandler replaces it for every later screen that reads
         * this field.
         */
        internal var handler: IxmeRioShortformHandler = IxmeRioShortformHandler()

        internal var visibleDetailTypeData: IxmeRioShortformVisibleDetailTypeData = IxmeRioShortformVisibleDetailTypeData()

        internal var systemBarColorData: IxmeRioShortformSystemBarColorData = IxmeRioShortformSystemBarColorData()

        /**
         * Written by the suspend-listener play overload just before its activity starts; each call
         * overwrites both fields, so a null previous listener replaces any earlier one.
         */
        internal var moreSuspendListener:IxmeRioShortformMoreSuspendListener? = null
        internal var previousSuspendListener:IxmeRioShortformMoreSuspendListener? = null

        /**
         * Written by the future-listener play overload; calling it leaves the suspend pair
         * untouched, and the reverse also holds, so both pairs can be set at the same time.
         */
        internal var moreFutureListener:IxmeRioShortformMoreFutureListener? = null
        internal var previousFutureListener: IxmeRioShortformMoreFutureListener? = null

        /**
         * Defaults until setResizeMode and setSoftInputMode change them.
         */
        internal var resizeMode:IxmeRioResizeMode = IxmeRioResizeMode.AUTO
        internal var softInputMode: IxmeRioSoftInputMode = IxmeRioSoftInputMode.ADJUST_RESIZE
        internal fun clearRestoredHolder(){
            restoredHolderMap.clear()
        }
        /**
         * Both fields are reset together because setPreviewTransitionAnimation returns early while
         * the options object exists; clearing it is the only way to allow a new transition.
         */
        internal fun clearTransitionBitmap(){
            transitionBitmap = null
            activityOptionsCompatForPreviewTransitionAnimation = null
        }

        @JvmStatic
        fun setHandler(handler: IxmeRioShortformHandler){
            this@Companion.handler = handler
        }

        /**
         * Builds the scene transition at most once: it returns early if options already exist, on
         * Android below Q, when preview is null, or when the transition view is wider than tall. A
         * 1080x1920 view goes on, and a 1920x1080 view is skipped.
         */
        internal fun setPreviewTransitionAnimation(activity : Activity,preview: IxmeRioShortformPreview?){
            if(activityOptionsCompatForPreviewTransitionAnimation!=null){
                return
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return
            }
            preview?:return

            if(preview.getTransitionView().width>preview.getTransitionView().height){
                return
            }

            try{
                // A null transitionName is passed as an empty string instead.
                activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,preview.getTransitionView(),preview.getTransitionView().transitionName ?: "")
                // The bitmap is captured only when none is held, so a bitmap left from an earlier
                // call is kept.
                if(transitionBitmap==null){
                    transitionBitmap = preview.getCurrentBitmap()
                }
            }catch (e:Exception){
                // On any failure both the options and the bitmap are dropped, so a half-built
                // transition is never used.
                e.printStackTrace()
                clearTransitionBitmap()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun play(context :Context, collectionData:IxmeRioShortformCollectionData? = null){
            // Uses the collection's own handler, with no related data, no preview entry and start
            // position 0.
            play(context,collectionData,null,collectionData?.handler,false,0L)
        }
        internal fun play(context :Context,
                             collectionData:IxmeRioShortformCollectionData?,
                             relatedData:IxmeRioShortformRelatedData?=null,
                             handler:IxmeRioShortformHandler?=null,
                             isEnterPreview:Boolean = false,
                             startPositionMs:Long = 0L,
                             ixmerioSessionId:String = IxmeRioCommon.makeIxmerioSeesionId()){
            // The handler resolves in order: the explicit handler, then relatedData's, then
            // collectionData's; shuffle defaults to false when the collection is null. The session
            // id default is evaluated on each call, so every launch gets a new id.
            IxmeRioShortformDetailTypeNormalActivity.start(
                context,
                IxmeRioShortformRequiredLandingData(
                    ixmerioSessionId = ixmerioSessionId,
                    shortsId = collectionData?.shortsId,
                    isMuted = collectionData?.isMuted,
                    shortsCollectionId = collectionData?.shortsCollectionId,
                    tags = collectionData?.tags,
                    brands = collectionData?.brands,
                    tagSearchOperator = collectionData?.tagSearchOperator,
                    skus = collectionData?.skus
                ),
                handler = handler ?: relatedData?.handler ?: collectionData?.handler,
                isEnterPreview = isEnterPreview,
                startPositionMs = startPositionMs,
                shuffle = collectionData?.shuffle ?: false,
                relatedData = relatedData,
                referrer = collectionData?.referrer
            )
        }

        @JvmStatic
        @JvmOverloads
        fun play(context:Context,
                          shortformIdsData:IxmeRioShortformIdsData,
                          moreSuspendListener:IxmeRioShortformMoreSuspendListener,
                          previousSuspendListener: IxmeRioShortformMoreSuspendListener? = null){
            // Stored before the activity starts so the screen can find the listeners in the
            // companion.
            this@Companion.moreSuspendListener = moreSuspendListener
            this@Companion.previousSuspendListener = previousSuspendListener
            IxmeRioShortformDetailTypeForIdsActivity.startActivity(context,shortformIdsData,handler = shortformIdsData.handler,ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId())
        }

        @JvmStatic
        @JvmOverloads
        fun play(context:Context,
                          shortformIdsData:IxmeRioShortformIdsData,
                          moreFutureListener:IxmeRioShortformMoreFutureListener,
                          previousFutureListener: IxmeRioShortformMoreFutureListener? = null){
            this@Companion.moreFutureListener = moreFutureListener
            this@Companion.previousFutureListener = previousFutureListener
            IxmeRioShortformDetailTypeForIdsActivity.startActivity(context,shortformIdsData,handler = shortformIdsData.handler,ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId())
        }


        /**
         * Fetches a collection without opening a screen. A missing access key reports
         * NOT_INITIALIZED_ACCESS_KEY right away on the caller's thread. A context that is not a
         * LifecycleOwner makes the call do nothing, and the callback never fires.
         */
        @JvmStatic
        @JvmOverloads
        fun get(context: Context, collectionData: IxmeRioShortformCollectionData? = null, callback:IxmeRioShortformCollectionListener){
            val accessKey = IxmeRioCommon.getAccessKey()
            if(accessKey==null){
                callback.onError(IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY))
                return
            }
            (context as? LifecycleOwner)?.run {
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val shortformService = IxmeRioShortformServiceImpl()
                        // The request always has isRealtimeRequest set to true; a null
                        // collectionData sends a null request.
                        val data = shortformService.collection(
                            accessKey,
                            collectionData?.toRequest()?.copy(isRealtimeRequest = true)
                        )
                        // The result is posted back to the main thread through the same
                        // lifecycleScope, so neither onData nor onError is delivered once that
                        // lifecycle is destroyed.
                        lifecycleScope.launch(Dispatchers.Main) {
                            callback.onData(data)
                        }
                    }catch (e:Exception){
                        lifecycleScope.launch(Dispatchers.Main) {
                            callback.onError(e)
                        }
                    }

                }
            }

        }

        /**
         * Unlike the collection overload, shortsId comes from landingData.shorts, shuffle and
         * referrer come from relatedData, and handler is passed as given with no fallback.
         */
        internal fun play(context :Context,
                          landingData:IxmeRioShortformLandingData?=null,
                          relatedData:IxmeRioShortformRelatedData?=null,
                          handler:IxmeRioShortformHandler?,
                          isEnterPreview:Boolean,
                          startPositionMs:Long = 0L){
            IxmeRioShortformDetailTypeNormalActivity.start(
                context,
                IxmeRioShortformRequiredLandingData(
                    ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId(),
                    shortsId = landingData?.shorts?.shortsId,
                    isMuted = landingData?.isMuted,
                    shortsCollectionId = landingData?.shortsCollectionId,
                    tags = landingData?.tags,
                    brands = landingData?.brands,
                    tagSearchOperator = landingData?.tagSearchOperator,
                    skus = landingData?.skus
                ),
                handler = handler,
                isEnterPreview = isEnterPreview,
                startPositionMs = startPositionMs,
                shuffle = relatedData?.shuffle ?: false,
                relatedData = relatedData,
                referrer = relatedData?.referrer
            )
        }


        @JvmStatic
        @JvmOverloads
        fun intent(context: Context, collectionData: IxmeRioShortformCollectionData? = null):Intent{
            // Builds the Intent without starting it; no related data, preview flag or start
            // position is attached, so the activity gets its own defaults.
            return IxmeRioShortformDetailTypeNormalActivity.intent(
                context=context,
                requiredData = IxmeRioShortformRequiredLandingData(
                    ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId(),
                    shortsId = collectionData?.shortsId,
                    isMuted = collectionData?.isMuted,
                    shortsCollectionId = collectionData?.shortsCollectionId,
                    tags = collectionData?.tags,
                    brands = collectionData?.brands,
                    tagSearchOperator = collectionData?.tagSearchOperator,
                    skus = collectionData?.skus
                ),
                handler = collectionData?.handler
            )
        }



        @JvmStatic
        fun connectBridgeInterface(activity: Activity, webView: WebView) {
            // Page JavaScript reaches this object under the name IxmeRioBridgeInterface, and
            // WebView exposes such an interface to pages loaded after the call.
            webView.addJavascriptInterface(IxmeRioBridgeInterface(webView), "IxmeRioBridgeInterface")
            // Registered after the interface is added, tying the WebView to this activity through
            // the observer.
            IxmeRioShortformBridgeObserver.observe(activity, webView)
        }

        // the old full-type feed's entry points (003): IxmeRioShortformFullTypeActivity for a shortform id and srn
        @JvmStatic
        fun play(context: Context, shortsId: String?, srn: String?) {
            // The public overload never autoplays; only internal callers can pass autoPlay true.
            play(context, shortsId,srn,false)
        }

        internal fun play(context: Context, shortsId: String?,srn:String?, autoPlay: Boolean = false) {
            IxmeRioShortformFullTypeActivity.startActivity(
                context,
                shortsId, srn,
                autoPlay
            )
        }

        @JvmStatic
        fun intent(context: Context, shortsId: String?, srn: String?): Intent {
            return IxmeRioShortformFullTypeActivity.intent(
                context,
                shortsId, srn
            )
        }

        /**
         * Delegates to the base detail activity's static finish, so the open detail screen is
         * closed without a reference to it.
         */
        @JvmStatic
        fun close(){
            IxmeRioShortformDetailTypeBaseActivity.finish()
        }


        @JvmStatic
        internal fun showPreview(previewData: IxmeRioShortformPreviewInternalData){
            // Internal callers pass prebuilt data, with no activity or click listener argument.
            IxmeRioShortformPreview.showPopup(previewData)
        }

        @JvmStatic
        fun showPreview(activity: Activity, data: IxmeRioShortformPreviewData){
            // The click listener is taken from the data object itself.
            IxmeRioShortformPreview.showPopup(activity,data,data.onClickListener)
        }

        @JvmStatic
        fun hidePreview(){
            IxmeRioShortformPreview.hidePopup()
        }

        @JvmStatic
        fun isShowingPreview():Boolean{
            // Answers through IxmeRioBasePreview rather than IxmeRioShortformPreview, which hides
            // the popup.
            return IxmeRioBasePreview.isShowing()
        }

        @JvmStatic
        fun setVisibleDetailTypeViews(data: IxmeRioShortformVisibleDetailTypeData){
            // Replaces the whole object; screens read it from the companion when they need it.
            this@Companion.visibleDetailTypeData = data
        }

        @JvmStatic
        fun setSystemBarColor(data: IxmeRioShortformSystemBarColorData){
            this@Companion.systemBarColorData = data
        }

        @JvmStatic
        fun setResizeMode(resizeMode:IxmeRioResizeMode){
            this@Companion.resizeMode = resizeMode
        }

        @JvmStatic
        fun setSoftInputMode(resizeMode:IxmeRioSoftInputMode){
            // The parameter is named resizeMode but sets softInputMode.
            this@Companion.softInputMode = resizeMode
        }




        /**
         * All arguments are ignored; any visited-history update simply hides the preview popup.
         */
        @JvmStatic
        fun updateVisitedHistory(_view: WebView?, url: String?, _isReload: Boolean){
            IxmeRioShortformPreview.hidePopup()
        }

    }

}
