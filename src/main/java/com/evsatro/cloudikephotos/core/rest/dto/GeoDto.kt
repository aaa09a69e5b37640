/*
 * Maps a geolocation payload from JSON through Gson annotations and flattens it into one byte
 * array. The outer bytes getter writes the two coordinates and then asks each Address for its
 * bytes, and each Address does the same for its Components. Every level joins its pieces in a
 * fixed order, with no separators or length prefixes.
 */
package com.evsatro.cloudikephotos.core.rest.dto

import android.text.TextUtils
import kotlin.text.Charsets
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class GeoDto {
    @SerializedName("latitude")
    var latitude = 0.0

    @SerializedName("longitude")
    var longitude = 0.0

    @SerializedName("addresses_i18n")
    var addresses: List<Address>? = null

    /**
     * The result starts with 16 bytes: longitude, then latitude, each as a big-endian IEEE 754
     * double. For example, longitude 1.0 gives 3F F0 00 00 00 00 00 00. The bytes of each address
     * follow in list order.
     */
    val bytes: ByteArray
        get() {
            val outputStream = ByteArrayOutputStream()
            try {
                // Each coordinate is written through a fresh buffer over the same 8-byte array
                val buffer = ByteArray(java.lang.Double.BYTES)
                outputStream.write(ByteBuffer.wrap(buffer).putDouble(longitude).array())
                outputStream.write(ByteBuffer.wrap(buffer).putDouble(latitude).array())
                // addresses must be set before bytes is read, because a null list throws
                // NullPointerException; an empty list leaves only the 16 coordinate bytes.
                for (a in addresses!!) {
                    outputStream.write(a.bytes)
                }
            } catch (e: IOException) {
                // ByteArrayOutputStream does no real I/O, but write(ByteArray) is declared to
                // throw IOException, so it is rethrown as an unchecked exception.
                throw RuntimeException(e)
            } finally {
                try {
                    outputStream.close()
                } catch (ignore: IOException) {
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so its buffer can still be read here.
            return outputStream.toByteArray()
        }

    class Address {
        @SerializedName("locality")
        var locality: String? = null

        @SerializedName("address")
        var addressFull: String? = null

        @SerializedName("lang")
        var lang: String? = null

        @SerializedName("components")
        var components: List<Component>? = null

        /**
         * Writes lang, locality and then addressFull as UTF-8, followed by the bytes of each
         * component. components must be non-null, as with addresses above.
         */
        val bytes: ByteArray
            get() {
                val outputStream = ByteArrayOutputStream()
                try {
                    outputStream.write(bytesFromString(lang))
                    outputStream.write(bytesFromString(locality))
                    outputStream.write(bytesFromString(addressFull))
                    for (c in components!!) {
                        outputStream.write(c.bytes)
                    }
                } catch (e: IOException) {
                    throw RuntimeException(e)
                } finally {
                    try {
                        outputStream.close()
                    } catch (ignore: IOException) {
                    }
                }
                return outputStream.toByteArray()
            }

        class Component {
            @SerializedName("types")
            var types: ArrayList<String>? = null

            @SerializedName("short_name")
            var shortName: String? = null

            @SerializedName("long_name")
            var longName: String? = null

            /**
             * Writes longName, shortName and then every entry of types as UTF-8; a null types list
             * throws.
             */
            val bytes: ByteArray
                get() {
                    val outputStream = ByteArrayOutputStream()
                    try {
                        outputStream.write(bytesFromString(longName))
                        outputStream.write(bytesFromString(shortName))
                        for (type in types!!) {
                            outputStream.write(bytesFromString(type))
                        }
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    } finally {
                        try {
                            outputStream.close()
                        } catch (ignore: IOException) {
                        }
                    }
                    return outputStream.toByteArray()
                }
        }
    }

    companion object {
        /**
         * Null and empty strings both give zero bytes, so an absent field adds nothing to the
         * output.
         */
        private fun bytesFromString(str: String?): ByteArray {
            return if (TextUtils.isEmpty(str)) ByteArray(0) else str!!.toByteArray(Charsets.UTF_8)
        }
    }
}
