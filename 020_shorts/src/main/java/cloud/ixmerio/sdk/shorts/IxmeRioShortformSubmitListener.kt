/*
 * One callback that asks whoever implements it to submit.
 */
package cloud.ixmerio.sdk.shorts

interface IxmeRioShortformSubmitListener {
    fun submit()
}
