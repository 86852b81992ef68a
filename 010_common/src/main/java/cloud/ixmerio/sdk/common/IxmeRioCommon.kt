/*
 * Holds process-wide SDK session state in a companion object: one auth record, the current user,
 * an ad identifier and a shared typeface. Most setters swap in a copy of the auth record, so every
 * change passes through the auth setter. The first time guest or ce ids appear, that setter also
 * saves them to preferences, but only if a context was stored in atomicContext before. Because the
 * getter creates an empty record on first read, the copy-based setters always have a record to
 * copy. Cache helpers measure and delete files under an "ixmerio" folder inside the app cache
 * directory.
 */
package cloud.ixmerio.sdk.common

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.extension.toRandomString
import cloud.ixmerio.sdk.common.utils.IxmeRioJWT
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import java.io.File
import java.util.concurrent.atomic.AtomicReference

@Keep
public class IxmeRioCommon {
    public companion object {

        /**
         * Only setUser and clearAuth keep this in step with the token; setAuthToken changes the
         * token without touching it.
         */
        private var ixmeRioCommonUser : IxmeRioCommonUser? = null

    val atomicContext = AtomicReference<Context?>()

    // Lazily created on first read; ids written here are also persisted once into preferences.
    @Volatile
    internal var auth: IxmeRioCommonAuth? = null
        get() {
            if (field == null) field = IxmeRioCommonAuth()
            return field
        }
        set(value) {
            // Preferences are written only when no id is stored yet, so an earlier id is never
            // overwritten. For example, if "g1" is stored and "g2" is assigned, preferences keep
            // "g1" while the field holds "g2". With no context set, nothing is saved at all.
            atomicContext.get()?.let { context ->
                if (value?.guestUid != null
                    && IxmeRioPreferencesUtilImpl(context).getGuestUid() == null
                )
                    IxmeRioPreferencesUtilImpl(context).setGuestUid(value.guestUid!!)
            }
            atomicContext.get()?.let { context ->
                if (value?.ceId != null
                    && IxmeRioPreferencesUtilImpl(context).getCeId() == null
                )
                    IxmeRioPreferencesUtilImpl(context).setCeId(value.ceId!!)
            }
            field = value
        }

    @JvmStatic
    fun setAuth(value: IxmeRioCommonAuth?) {
        auth = value
    }

    @JvmStatic
    fun getAuth(): IxmeRioCommonAuth? {
        return auth
    }

    @Volatile
    internal var adId: String? = null

    @JvmStatic
    public fun setAuthToken(userJWT: String?) {
        // Reading auth goes through the lazy getter, so copy runs on an empty record if none
        // existed and the token is not lost.
        auth = auth?.copy(userJWT = userJWT)
    }

    @JvmStatic
    fun setUser(accessKey: String, user: IxmeRioCommonUser?) {
        if (user == null) {
            auth = auth?.copy(userJWT = null)
            ixmeRioCommonUser = null
        }
        else {
            // The token is built from the accessKey argument, not from the accessKey stored in the
            // record.
            auth = auth?.copy(userJWT = IxmeRioJWT.make(accessKey, user))
            ixmeRioCommonUser = user
        }
    }

    @JvmStatic
    public fun getAuthToken(): String? {
        // Null and empty tokens both return null, so isLoggedIn is false in either case.
        if (auth?.userJWT.isNullOrEmpty()) {
            return null
        }
        return auth?.userJWT
    }

    @JvmStatic
    public fun setUtmSource(utmSource: String?) {
        auth = auth?.copy(utmSource = utmSource)
    }

    @JvmStatic
    public fun getUtmSource(): String? {
        return auth?.utmSource
    }

    @JvmStatic
    public fun setUtmMedium(utmMedium: String?) {
        auth = auth?.copy(utmMedium = utmMedium)
    }

    @JvmStatic
    public fun getUtmMedium(): String? {
        return auth?.utmMedium
    }

    @JvmStatic
    public fun setUtmCampaign(utmCampaign: String?) {
        auth = auth?.copy(utmCampaign = utmCampaign)
    }

    @JvmStatic
    public fun getUtmCampaign(): String? {
        return auth?.utmCampaign
    }

    @JvmStatic
    public fun setUtmContent(utmContent: String?) {
        auth = auth?.copy(utmContent = utmContent)
    }

    @JvmStatic
    public fun getUtmContent(): String? {
        return auth?.utmContent
    }

    @JvmStatic
    public fun getAdIdentifier(): String? {
        return adId
    }

    @JvmStatic
    fun setAccessKey(accessKey: String?) {
        auth = auth?.copy(accessKey = accessKey)
    }

    @JvmStatic
    fun getAccessKey(): String? {
        return auth?.accessKey
    }

    @JvmStatic
    fun getUser() : IxmeRioCommonUser? {
        return ixmeRioCommonUser
    }

    @JvmStatic
    fun isLoggedIn() : Boolean {
        return getAuthToken() != null
    }

    @JvmStatic
    internal fun setGuestUid(guestUid: String?) {
        auth = auth?.copy(guestUid = guestUid)
    }

    // A guest id is only reported while no user token is set.
    @JvmStatic
    fun getGuestUid(): String? {
        if (!auth?.userJWT.isNullOrEmpty()) return null
        return auth?.guestUid
    }

    @JvmStatic
    internal fun setCeId(ceId: String?) {
        auth = auth?.copy(ceId = ceId)
    }

    @JvmStatic
    fun getCeId(): String? {
        return auth?.ceId
    }

    @JvmStatic
    fun setAnonId(anonId: String?) {
        auth = auth?.copy(anonId = anonId)
    }

    @JvmStatic
    fun getAnonId(): String? {
        return auth?.anonId
    }

    @JvmStatic
    fun clearAuth() {
        ixmeRioCommonUser = null
        // Only the user and token are cleared; the guest, ce and anon ids, the access key and the
        // utm values stay in the record.
        auth = auth?.copy(userJWT = null)
    }

    @WorkerThread
    @JvmStatic
    fun getCacheDirectoryBytes(context: Context): Long {
        return getCacheDirectoryBytes(getCacheDirectory(context))
    }

    private fun getCacheDirectoryBytes(directory: File): Long {
        var bytes = 0L
        // listFiles gives null for a missing or unreadable directory, which then adds zero bytes.
        directory.listFiles()?.forEach {
            if (it.isDirectory) {
                bytes += getCacheDirectoryBytes(it)
            } else if (it.isFile) {
                bytes += it.length()
            }
        }
        return bytes
    }

    @WorkerThread
    @JvmStatic
    fun deleteCacheFiles(parent: File): Boolean {
        return parent.deleteRecursively()
    }

    @JvmStatic
    fun getCacheDirectory(context: Context): File {
        // The result of mkdir is ignored, so the File is returned whether the folder already
        // existed, was just created or could not be made.
        return File(context.cacheDir, "ixmerio").also {
            it.mkdir()
        }
    }

    private val privateTypefaceLiveData = MutableLiveData<Typeface?>()

    val typefaceLiveData: LiveData<Typeface?>
        get() = privateTypefaceLiveData

    @JvmStatic
    fun setTextTypeface(typeface: Typeface?) {
        // LiveData's value setter must run on the main thread; use postValue semantics elsewhere
        // if calling from a background thread.
        privateTypefaceLiveData.value = typeface
    }

    @JvmStatic
    fun dispose() {
        clearAuth()
    }

    internal fun makeIxmerioCeId(): String{
        // The current time in base 36, for example about eight characters for present-day
        // millisecond values, is followed by toRandomString(16).
        val typeKey = System.currentTimeMillis().toString(36)
        val randomTextKey = toRandomString(16)
        val uniqueId = typeKey + randomTextKey
        return uniqueId

    }
}
}
