package cloud.ixmerio.sdk

import cloud.ixmerio.sdk.common.IxmeRioCommon

internal object IxmerioSessionIdProvider : () -> String {
    /**
     * Nothing is cached here; every invoke calls IxmeRioCommon again.
     */
    override fun invoke(): String = IxmeRioCommon.makeIxmerioSeesionId()
}
