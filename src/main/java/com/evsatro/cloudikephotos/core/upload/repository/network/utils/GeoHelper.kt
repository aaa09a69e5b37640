/*
 * Turns a latitude/longitude pair into a GeoDto by reverse-geocoding it with the platform
 * Geocoder, asking for at most one address. createGeoDto is the entry point: it calls
 * createAndFillGeoDto, which maps each Address through createAndFillAddressView. With no geocoder
 * on the device the result is null, while an IOException from the lookup still yields a DTO with
 * the coordinates and an empty address list.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import com.evsatro.cloudikephotos.core.rest.dto.GeoDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import java.io.IOException

class GeoHelper(context: Context) {
    /**
     * Kept null when Geocoder.isPresent() is false, so that createGeoDto can log the absence and
     * return null.
     */
    private val geocoder: Geocoder? = if (Geocoder.isPresent()) Geocoder(context) else null

    private fun createAndFillAddressView(address: Address) = GeoDto.Address().apply {
        lang = address.locale.language
        locality = address.locality
        // maxAddressLineIndex is -1 when there are no lines, which makes addrLines 0 and
        // addressFull an empty string; an index of 2 gives three lines joined by ", ".
        val addrLines = address.maxAddressLineIndex + 1
        addressFull = if (addrLines > 0)
            Array(addrLines) { i -> address.getAddressLine(i) }
                .let { TextUtils.join(", ", it) }
        else
            ""
        components = emptyList()
    }

    private fun createAndFillGeoDto(
        latitude: Double, longitude: Double, addresses: List<Address>
    ) = GeoDto().apply {
        this.latitude = latitude
        this.longitude = longitude
        this.addresses = ArrayList<GeoDto.Address>(addresses.size).apply {
            addresses.forEach {
                this.add(createAndFillAddressView(it))
            }
        }
    }

    @Throws(IOException::class)
    internal fun createGeoDto(
        latitude: Double, longitude: Double,
        logger: TargetLogger,
    ): GeoDto? {
        // The point (0.0, 0.0) counts as "no location" and returns null without calling the
        // geocoder.
        if (latitude == 0.0 && longitude == 0.0) return null
        val coder = geocoder
        if (coder != null) {
            val addresses = try {
                // getFromLocation can return null, which is replaced by an empty list.
                coder.getFromLocation(latitude, longitude, 1) ?: emptyList()
            } catch (e: IOException) {
                logger.logE("GeoCoder thrown IOException: ${e.message}")
                emptyList<Address>()
            }
            return createAndFillGeoDto(latitude, longitude, addresses)
        } else {
            logger.logE("GeoCoder not available")
        }
        return null
    }
}
