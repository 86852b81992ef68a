/*
 * Holds process-wide SDK state in a companion object: one auth record, the current user, a shared
 * typeface and customization data. Most setters replace the auth record with a modified copy, so
 * every change goes through the auth setter, which also saves guestUid and ceId to preferences.
 * The remaining functions size, create or delete cache folders and build time-based ids.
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
class IxmeRioCommon {

    companion object {
        internal var customizeData: IxmeRioCommonCustomizeData = IxmeRioCommonCustomizeData()
        /**
         * The auth setter reads this and skips saving to preferences while it is null.
         */
        val atomicContext = AtomicReference<Context?>(null)

        private val privateTypefaceLiveData = MutableLiveData<Typeface?>()

        /**
         * Kept apart from auth, so getUser still returns the last user passed to setUser even
         * after auth has been replaced.
         */
        private var ixmeRioCommonUser: IxmeRioCommonUser? = null

        val typefaceLiveData: LiveData<Typeface?> get() = privateTypefaceLiveData

        // Created lazily; guestUid and ceId are persisted to preferences if not stored yet
        @Volatile
        internal var auth: IxmeRioCommonAuth? = null
            get() {
                // Because the getter fills an empty field, the many auth?.copy calls below always
                // find a record. After setAuth(null), the next read starts again from a default
                // IxmeRioCommonAuth.
                if (field == null) {
                    field = IxmeRioCommonAuth()
                }
                return field
            }
            set(value) {
                // Runs on every assignment, including each copy. A value already in preferences is
                // never overwritten, so the first guestUid and ceId saved are kept.
                atomicContext.get()?.let { context ->
                    val guestUid = value?.guestUid
                    if (guestUid != null && IxmeRioPreferencesUtilImpl(context).guestUid == null) {
                        IxmeRioPreferencesUtilImpl(context).guestUid = guestUid
                    }
                }
                atomicContext.get()?.let { context ->
                    val ceId = value?.ceId
                    if (ceId != null && IxmeRioPreferencesUtilImpl(context).ceId == null) {
                        IxmeRioPreferencesUtilImpl(context).ceId = ceId
                    }
                }
                field = value
            }

        @JvmStatic
        fun setAuth(auth: IxmeRioCommonAuth?) {
            this.auth = auth
        }

        @JvmStatic
        fun getAuth() = auth

        /** Streamer token the studio page gets as `stk`; set by the host before streaming. */
        @JvmStatic
        @Volatile
        var streamerToken: String? = null

        /** Extra host auth values the studio page gets (e.g. `ebayUsername`); set by the host. */
        @JvmStatic
        @Volatile
        var customAuth: Map<String, Any?>? = null

        @Volatile
        internal var adId: String? = null

        @JvmStatic
        fun setAuthToken(userJWT: String?) {
            auth = auth?.copy(userJWT = userJWT)
        }

        @JvmStatic
        fun setUser(accessKey: String?, user: IxmeRioCommonUser?) {
            this.ixmeRioCommonUser = user
            // A null user clears only generatedJWT and userId. A host-issued userJWT stays in
            // place.
            if (user == null) {
                // case 1. setUser(null)
                auth = auth?.copy(generatedJWT = null, userId = null)
            } else {
                // Without an access key, generatedJWT becomes null even for a non-null user.
                val newGenJWT = accessKey?.let { IxmeRioJWT.make(it, user) }
                auth = auth?.copy(generatedJWT = newGenJWT, userId = user.userId)
            }
        }

        @JvmStatic
        fun setUser(user: IxmeRioCommonUser?) {
            // Reads the stored access key, so setAccessKey must run first or no token is
            // generated.
            setUser(getAccessKey(), user)
        }

        /** The host-issued token alone, without the generated one (see [getAuthToken]). */
        var userJWT: String?
            get() = auth?.userJWT
            set(value) {
                auth = auth?.copy(userJWT = value)
            }

        @JvmStatic
        @Suppress("SENSELESS_COMPARISON")
        fun getAuthToken(): String? {
            // userJWT wins over generatedJWT. Because ?: only skips null, userJWT "" with
            // generatedJWT "abc" returns null instead of "abc".
            return (auth?.userJWT ?: auth?.generatedJWT).takeIf { it?.isNotEmpty() ?: false }
        }

        @JvmStatic
        fun setUtmSource(utmSource: String?) {
            auth = auth?.copy(utmSource = utmSource)
        }

        @JvmStatic
        fun getUtmSource(): String? {
            return auth?.utmSource
        }

        @JvmStatic
        fun setUtmMedium(utmMedium: String?) {
            auth = auth?.copy(utmMedium = utmMedium)
        }

        @JvmStatic
        fun getUtmMedium(): String? {
            return auth?.utmMedium
        }

        @JvmStatic
        fun setUtmCampaign(utmCampaign: String?) {
            auth = auth?.copy(utmCampaign = utmCampaign)
        }

        @JvmStatic
        fun getUtmCampaign(): String? {
            return auth?.utmCampaign
        }

        @JvmStatic
        fun setUtmContent(utmContent: String?) {
            auth = auth?.copy(utmContent = utmContent)
        }

        @JvmStatic
        fun getUtmContent(): String? {
            return auth?.utmContent
        }

        @JvmStatic
        fun getAdIdentifier(): String? {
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
        fun getUserId(): String? {
            return auth?.userId
        }

        @JvmStatic
        fun getUser() = ixmeRioCommonUser

        @JvmStatic
        fun isLoggedIn(): Boolean = getAuthToken() != null

        @JvmStatic
        internal fun setGuestUid(guestUid: String?) {
            auth = auth?.copy(guestUid = guestUid)
        }

        @JvmStatic
        fun getGuestUid(): String? {
            // A guest id is exposed only while userJWT is null or empty. Once a user token is set,
            // this returns null even though guestUid is still stored.
            return auth?.userJWT.isNullOrEmpty().let {
                if (it) {
                    auth?.guestUid
                } else {
                    null
                }
            }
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
            this.ixmeRioCommonUser = null
            // Only user identity is cleared. accessKey, the utm fields, guestUid, ceId and anonId
            // survive.
            this.auth = auth?.copy(userJWT = null, generatedJWT = null, userId = null)
        }

        /**
         * Returns the size of the files, in bytes, in the given cache directory and it's descendants.
         */
        @JvmStatic
        @WorkerThread
        fun getCacheDirectoryBytes(context: Context): Long {
            return getCacheDirectoryBytes(getCacheDirectory(context = context))
        }

        /**
         * Sums sizes depth-first through subfolders. listFiles returns null for a non-directory or
         * an I/O error, which counts as 0.
         */
        private fun getCacheDirectoryBytes(directory: File): Long {
            var directoryBytes: Long = 0
            val files: Array<File>? = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.isDirectory) {
                        //Directory's files' sizes are added up
                        directoryBytes += getCacheDirectoryBytes(file)
                    } else if (file.isFile) {
                        directoryBytes += file.length()
                    }
                }
            }
            return directoryBytes
        }

        /**
         * Deletes the given directory together with its contents.
         * If your cache directory contains anything other than ixmerio cached files, it will be deleted,
         * and therefore should be avoided if any sensitive files are stored at that location.
         */
        @JvmStatic
        @WorkerThread
        fun deleteCacheFiles(parent: File): Boolean {
            return parent.deleteRecursively()
        }

        /**
         * 캐시 디렉토리 위치를 반환합니다.
         */
        @JvmStatic
        fun getCacheDirectory(context: Context): File {
            // The mkdir result is ignored, so an existing folder is fine, and a failed create
            // still returns the File.
            val file = File(context.cacheDir, "ixmerio_cache")
            file.mkdir()
            return file
        }

        /**
         * 파일 디렉토리 위치를 반환합니다.
         */
        @JvmStatic
        fun getFileDirectory(context: Context): File {
            // This folder also sits under cacheDir, beside ixmerio_cache.
            val file = File(context.cacheDir, "ixmerio_file")
            file.mkdir()
            return file
        }

        @JvmStatic
        fun setTextTypeface(typeface: Typeface?) {
            // LiveData.setValue must be called on the main thread. Observers of typefaceLiveData
            // get the new value, including null.
            privateTypefaceLiveData.value = typeface
        }

        /**
         * ixmerio 라이브러리를 통해 동적으로 부여할 수 있는 이미지 기타 커스터마이징 값을 입력해줍니다.
         *
         * [IxmeRioCommonCustomizeData]
         */
        @JvmStatic
        fun setCustomize(data: IxmeRioCommonCustomizeData) {
            // Replaces the whole customization object; fields are not merged with the previous
            // one.
            customizeData = data
        }

        internal fun makeIxmerioCeId(): String {
            // Millis are written in base 36 with no separator before the 16 random characters. For
            // example, 1000 ms gives "rs" followed by the random part.
            val millis = System.currentTimeMillis().toString(36)
            val random = 16.toRandomString()
            return "$millis$random"
        }
        fun makeIxmerioSeesionId() : String{
            // Same time prefix as the ce id, but followed by a hyphen and only 8 random
            // characters.
            val millis = System.currentTimeMillis().toString(36)
            val random = 8.toRandomString()
            return "$millis-$random"
        }

        /**
         * Only clears auth, as clearAuth does. Customization data, the typeface, the context and
         * adId are left as they are.
         */
        @JvmStatic
        fun dispose() {
            // 반드시 Reset 되어야하는것 들에 대해서 해제
            this.clearAuth()
        }
    }
}
