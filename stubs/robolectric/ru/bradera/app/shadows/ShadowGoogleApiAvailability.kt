/*
 * STAND-IN for the device's Google Play Services (a Robolectric shadow, registered in
 * robolectric.properties): the real GoogleApiAvailability checks the Play Store and Play Services
 * packages against Google's certificates, which a device here lacks. By default it answers as a
 * device without Play Services; a run sets [available] to say the device has them.
 */
package ru.bradera.app.shadows

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    companion object {
        @JvmStatic var available = false
    }

    private fun answer() = if (available) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING

    @Implementation
    protected fun isGooglePlayServicesAvailable(context: Context): Int = answer()

    @Implementation
    protected fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = answer()
}
