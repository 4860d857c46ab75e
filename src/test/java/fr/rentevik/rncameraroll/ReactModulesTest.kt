/*
 * Asserts what the two modules pass to their callbacks: auto-rotate follows the
 * accelerometer_rotation setting, and camera images come back newest first, paged by an after
 * timestamp. Each helper builds a fresh module through its package and keeps the callback's single
 * argument, so the callback must run before the module call returns.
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReactModulesTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())

  private fun autoRotate(): Any? {
    var answer: Any? = null
    (SystemProviderPackage().createNativeModules(context).single() as SystemProviderModule).getAutoRotateState { answer = it.single() }
    return answer
  }

  @Test
  fun autoRotateIsOnOnlyWhenTheSettingIsOne() {
    // An unset setting reads as off.
    assertEquals(false, autoRotate())
    Settings.System.putInt(context.contentResolver, "accelerometer_rotation", 1)
    assertEquals(true, autoRotate())
    Settings.System.putInt(context.contentResolver, "accelerometer_rotation", 0)
    assertEquals(false, autoRotate())
  }

  private fun page(first: Int, after: String? = null): List<ReadableMap> {
    val params = WritableNativeMap().apply {
      putInt("first", first)
      if (after != null) putString("after", after)
    }
    var answer: List<ReadableMap>? = null
    @Suppress("UNCHECKED_CAST")
    (CameraRollPackage().createNativeModules(context).single() as CameraRollModule).getCameraImages(params) {
      answer = it.single() as List<ReadableMap>
    }
    // Throws if the callback did not run synchronously.
    return answer!!
  }

  @Test
  fun imagesComeNewestFirstAndPageThroughAfter() {
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    // The images are inserted out of order, so ids 1, 2 and 3 go to 1000, 3000 and 2000, and the
    // newest-first order must come from datetaken, not from the id.
    for (taken in listOf(1000L, 3000L, 2000L)) {
      context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put("width", 640)
        put("height", 480)
        put("orientation", 90)
        put("datetaken", taken)
      })
    }
    val first = page(2)
    assertEquals(listOf("3000", "2000"), first.map { it.getString("timestamp") })
    // Id 2 is the 3000 image, which was the second insert.
    assertEquals("content://media/external/images/media/2", first[0].getString("uri"))
    assertEquals(listOf(640, 480, 90), listOf("width", "height", "orientation").map { first[0].getInt(it) })
    // Paging after 2000 leaves only the older 1000: the image named by after is not repeated.
    assertEquals(listOf("1000"), page(2, first.last().getString("timestamp")).map { it.getString("timestamp") })
  }

  @Test
  fun noImagesGiveAnEmptyList() {
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    // A freshly set up provider has an empty table, so the answer is an empty list rather than
    // null.
    assertEquals(emptyList<Any>(), page(5))
  }
}
