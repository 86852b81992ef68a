package cloud.ixmerio.sdk.webrtc.extension

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A JSON object text as a map (Gson's types: numbers as Double, objects as maps).
 */
fun String.toMap(): Map<String, Any> =
    Gson().fromJson(this, object : TypeToken<Map<String, Any>>() {}.type)
