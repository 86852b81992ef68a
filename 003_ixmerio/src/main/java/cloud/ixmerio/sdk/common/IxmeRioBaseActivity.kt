/*
 * Forwards the activity's create, save and restore instance-state callbacks to IxmeRioDataSaver,
 * each after the superclass has handled them, so every subclass shares the same saved SDK state
 * across recreation.
 */
package cloud.ixmerio.sdk.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver

/**
 * Base Activity that hands its instance state to IxmeRioDataSaver
 */
@Suppress("unused")
abstract class IxmeRioBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a first launch savedInstanceState is null, and it is passed on unchanged, so
        // IxmeRioDataSaver sees that case too.
        IxmeRioDataSaver.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        IxmeRioDataSaver.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        IxmeRioDataSaver.onRestoreInstanceState(savedInstanceState)
    }
}
