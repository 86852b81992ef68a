/*
 * Lists two ways tags combine; Gson writes each as its exact name.
 */
package cloud.ixmerio.sdk.network.request

import com.google.gson.annotations.SerializedName

enum class IxmeRioShortformTagSearchOperator constructor() {
    @SerializedName("OR")
    OR,

    @SerializedName("AND")
    AND,
}
