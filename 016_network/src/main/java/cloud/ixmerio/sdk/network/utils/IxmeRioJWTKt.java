package cloud.ixmerio.sdk.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

/**
 * These conversions never throw; every failure yields an empty map.
 */
public final class IxmeRioJWTKt {
    // Extension to get a map from JSONObject; yields an empty map on failure
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JSONObject jsonObject) {
        Object result;
        try {
            // Convert JSONObject to Map<String, Object> using Gson
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Map.class, new MapDeserializer())
                    .create();

            Map<String, Object> resultMap = gson.fromJson(
                    jsonObject.toString(),
                    new TypeToken<Map<String, ? extends Object>>() {}.getType()
            );
            if (resultMap == null) {
                resultMap = MapsKt.emptyMap();
            }
            result = resultMap;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Any failure, including malformed JSON, becomes an empty map, so callers cannot tell a
        // bad payload from an empty one.
        if (result instanceof Result.Failure) {
            result = MapsKt.emptyMap();
        }

        // Result is a Kotlin inline class, so on success the result is the map itself and this
        // cast holds.
        return (Map<String, Object>) result;
    }

    // Extension to get a map from JWT payload or header JSON string; yields an empty map on failure
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(String json) {
        Object result;
        try {
            // Convert the JSON string to Map<String, Object> using Gson
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Map.class, new MapDeserializer())
                    .create();

            Map<String, Object> resultMap = gson.fromJson(
                    json,
                    new TypeToken<Map<String, ? extends Object>>() {}.getType()
            );
            // Gson returns null, not an exception, for an empty string or the JSON literal null.
            if (resultMap == null) {
                resultMap = MapsKt.emptyMap();
            }
            result = resultMap;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        if (result instanceof Result.Failure) {
            result = MapsKt.emptyMap();
        }

        return (Map<String, Object>) result;
    }

    // Accessor exposing the private string conversion to other classes
    public static final Map access$toMap(String s) {
        return toMap(s);
    }
}
