/*
 * Resolves a content Uri to a file path by reading the MediaStore DATA column of the query's first
 * row, returning null for a null Uri, no cursor, a missing column or any read exception.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

class IxmeRioUriUtil {
    companion object{
        fun uri2path(context : Context, contentUri : Uri?) : String? {
            if(contentUri == null) return null
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            val cursor : Cursor? = context.contentResolver.query(contentUri, proj, null, null, null)
            // The move result is unchecked; on an empty cursor getString throws and the catch
            // returns null.
            cursor?.moveToNext()
            if(cursor == null) return null
            try {

                val colIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if(colIndex < 0 ) {
                    cursor.close()
                    return null
                }
                val path = cursor.getString(colIndex)
                cursor.close()

                return path

            }catch(e : Exception){
                cursor.close()
                return null
            }

        }
    }
}
