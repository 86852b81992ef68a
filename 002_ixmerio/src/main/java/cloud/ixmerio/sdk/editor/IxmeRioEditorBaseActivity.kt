package cloud.ixmerio.sdk.editor

import android.os.Bundle

import cloud.ixmerio.sdk.common.IxmeRioBaseActivity

abstract class IxmeRioEditorBaseActivity: IxmeRioBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated editor is closed instead of restored
        if(savedInstanceState != null){
            // finish() returns only from this method; a subclass's onCreate still runs its own
            // code after super returns.
            finish()
            return
        }

    }

}
