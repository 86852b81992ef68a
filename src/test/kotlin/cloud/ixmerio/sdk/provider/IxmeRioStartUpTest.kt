package cloud.ixmerio.sdk.provider

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import cloud.ixmerio.sdk.exoplayer.provider.IxmeRioStethoModuleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.RobolectricTestRunner

/** The SDK sets itself up at the host app's start through the providers in its manifest (the Stetho hook's one among them). */
@RunWith(RobolectricTestRunner::class)
class IxmeRioStartUpTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun theManifestProvidersSetTheSdkUpAndServeNoData() {
        IxmeRioCommon.atomicContext.set(null)
        IxmeRioCommon.auth = null
        IxmeRioPreferencesUtilImpl(app).guestUid = "guest-kept"

        // As the platform does at app start: each provider is created from its manifest entry,
        // with the Application as its context.
        val providers: List<Class<out ContentProvider>> = listOf(
            IxmeRioAuthProvider::class.java, IxmeRioSDKContentProvider::class.java,
            IxmeRioSDKVersionProvider::class.java, IxmeRioStethoModuleProvider::class.java
        )
        providers.forEach {
            val info = app.packageManager.getProviderInfo(ComponentName(app, it), 0)
            val provider = it.getDeclaredConstructor().newInstance().apply { attachInfo(app, info) }
            ShadowContentResolver.registerProviderInternal(info.authority, provider)
        }

        assertSame(app, IxmeRioCommon.atomicContext.get())
        assertEquals("guest-kept", IxmeRioCommon.getGuestUid())
        listOf("contentprovider", "authprovider", "versionprovider", "stethomoduleprovider").forEach {
            val uri = Uri.parse("content://cloud.ixmerio.sdk.$it")
            assertThrows(Throwable::class.java) { app.contentResolver.query(uri, null, null, null, null) }
        }
    }
}
