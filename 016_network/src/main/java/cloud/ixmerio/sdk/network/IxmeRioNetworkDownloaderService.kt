/*
 * Declares one suspending download of a path, returning a nullable File, with an optional target
 * file.
 */
package cloud.ixmerio.sdk.network

import java.io.File

internal interface IxmeRioNetworkDownloaderService {
    suspend fun download(path: String, savedFile: File? = null): File?
}
