/*
 * Drives the camera-roll and system-provider modules on Robolectric the way React Native's
 * JavaScript side would, printing each callback's answer instead of asserting it. The media
 * provider is registered first, then the auto-rotate setting is flipped between 0 and 1 and read
 * back. Three images are then inserted and paged through two at a time, with each page's last
 * timestamp fed into the next call as after.
 */
package fr.rentevik.rncameraroll

import android.content.ContentValues
import android.provider.MediaStore
import android.provider.Settings
import com.android.providers.media.MediaProvider
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.obrario.SystemProviderModule
import com.obrario.SystemProviderPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Plays React Native: builds each module through its package and calls it as JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class ReactModulesExample {
  @Test
  fun run() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    // Must come before any insert, so that the resolver has a provider behind MediaStore's
    // authority.
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    val system = SystemProviderPackage().createNativeModules(context).single() as SystemProviderModule
    for (setting in 0..1) {
      Settings.System.putInt(context.contentResolver, "accelerometer_rotation", setting)
      system.getAutoRotateState { println("accelerometer_rotation=$setting -> getAutoRotateState: ${it.single()}") }
    }
    // Each pair is a datetaken in milliseconds and a width, so the heights come out as 480, 960
    // and 1440.
    for ((taken, size) in listOf(1_700_000_000_000L to 640, 1_700_000_100_000L to 1280, 1_700_000_200_000L to 1920)) {
      context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put("width", size)
        put("height", size * 3 / 4)
        put("orientation", 0)
        put("datetaken", taken)
      })
    }
    val cameraRoll = CameraRollPackage().createNativeModules(context).single() as CameraRollModule
    var after: String? = null
    repeat(2) {
      val params = WritableNativeMap().apply {
        putInt("first", 2)
        after?.let { putString("after", it) }
      }
      cameraRoll.getCameraImages(params) { args ->
        val images = (args.single() as List<*>).map { it as ReadableMap }
        println("getCameraImages(first=2, after=$after):")
        images.forEach { println("  ${it.getString("uri")} ${it.getInt("width")}x${it.getInt("height")} orientation ${it.getInt("orientation")} taken ${it.getString("timestamp")}") }
        // The next repeat reads this value, so the callback must run before getCameraImages
        // returns; an empty page would make last() throw.
        after = images.last().getString("timestamp")
      }
    }
  }
}
