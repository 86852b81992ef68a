/*
 * Holds process-wide SDK settings in a companion object: the current auth record, a shared context
 * reference, a text typeface exposed as LiveData, and helpers for the cache directory. Each auth
 * setter copies the current record with one field changed and stores it back through setAuth. The
 * property setter writes the guest uid to preferences when a context has been placed in the shared
 * reference. The getter lazily creates an empty record, so auth reads never return null.
 */
package cloud.ixmerio.sdk.common

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import java.io.File
import java.util.concurrent.atomic.AtomicReference

@Keep
class IxmeRioCommon {
    companion object {
        /**
         * Filled only by callers through getAtomicContext; while it is empty, guest uids are kept
         * in memory but not written to preferences.
         */
        private val atomicContext = AtomicReference<Context?>(null)
        @Volatile
        internal var auth : IxmeRioCommonAuth? = null
        set(value) {
            // Persist the guest uid when a context is available
            atomicContext.get()?.let { context ->
                value?.guestUid?.let { uid ->
                    IxmeRioPreferencesUtilImpl(context).setGuestUid(uid)
                }
            }
            // Preferences are written before the field is assigned; a null record, or one with no
            // guest uid, writes nothing.
            field = value
        }
            get() {
                // A cleared record is replaced with an empty IxmeRioCommonAuth, so getAuth and
                // the safe calls below always find one.
                if (field == null) {
                    field = IxmeRioCommonAuth()
                }
                return field
            }

        @JvmStatic
        fun setAuth(auth: IxmeRioCommonAuth?) {
            this.auth = auth
        }

        @JvmStatic
        fun getAuth() = this.auth

        fun getAtomicContext(): AtomicReference<Context?> {
            return atomicContext
        }

        @JvmStatic
        fun setUserJWT(userJWT: String?) {
            // copy keeps the other fields, so setting JWT "j" on a record holding guestUid "g"
            // leaves both values set.
            setAuth(getAuth()?.copy(userJWT = userJWT))
        }

        @JvmStatic
        fun getUserJWT(): String? {
            return getAuth()?.userJWT
        }

        @JvmStatic
        fun setAdId(adId: String?) {
            setAuth(getAuth()?.copy(adId = adId))
        }

        @JvmStatic
        fun getAdId(): String? {
            return getAuth()?.adId
        }

        @JvmStatic
        fun setAccessKey(accessKey: String?) {
            setAuth(getAuth()?.copy(accessKey = accessKey))
        }

        @JvmStatic
        fun getAccessKey(): String? {
            return getAuth()?.accessKey
        }

        @JvmStatic
        internal fun setGuestUid(guestUid: String?) {
            setAuth(getAuth()?.copy(guestUid = guestUid))
        }

        @JvmStatic
        fun getGuestUid(): String? {
            // The guest uid is hidden while a JWT is present: (userJWT "j", guestUid "g") returns
            // null, and (null, "g") returns "g".
            return if(getAuth()?.userJWT != null) null else getAuth()?.guestUid
        }

        @JvmStatic
        fun clearAuth() {
            // After this, the next read yields a fresh empty record, so every field reads as null.
            setAuth(null)
        }

        @WorkerThread
        @JvmStatic
        fun getDirectoryBytes(context: Context): Long {
            return getCacheDirectory(context).getDirectoryBytes()
        }

        @WorkerThread
        @JvmStatic
        fun deleteCacheFiles(context: Context): Boolean {
            // Removes the ixmerio directory itself as well, and returns false if any entry could
            // not be deleted.
            return getCacheDirectory(context).deleteRecursively()
        }

        @JvmStatic
        fun getCacheDirectory(context: Context): File {
            // The directory is only named here and never created, so it may not exist yet.
            return File(context.cacheDir, "ixmerio")
        }

        private val privateTypefaceLiveData = MutableLiveData<Typeface?>()
        val typefaceLiveData: LiveData<Typeface?> get() = privateTypefaceLiveData

        /**
         * 글씨체를 설정합니다.
         * @param typeface 글씨체
         */
        @JvmStatic
        fun setTextTypeface(typeface: Typeface?) {
            privateTypefaceLiveData.value = typeface
        }

        private fun File.getDirectoryBytes(): Long {
            var bytes = 0L
            // listFiles returns null for a missing directory, which gives 0. A 10-byte file plus a
            // subdirectory holding a 5-byte file totals 15.
            listFiles()?.forEach { file ->
               if (file?.isDirectory == true) {
                    bytes += file.getDirectoryBytes()
                } else if (file?.isFile == true) {
                   bytes += file.length()
               }
            }
            return bytes
        }

        @JvmStatic
        fun dispose() {
            // Only the auth record is reset; the typeface and the shared context stay as they
            // were.
            clearAuth()
        }
    }
}
