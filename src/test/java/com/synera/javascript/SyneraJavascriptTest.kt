/*
 * Drives SyneraJavascript as the page would, through the instance MainActivity registers as
 * "Android" on its WebView, under Robolectric. Each bridge call names its callbacks, and the
 * bridge answers by loading "javascript:callback(value)", which answer reads back from the
 * WebView's last loaded URL. waitFor polls for that URL while the main looper runs posted work. A
 * local HTTP server is started for each test and stopped after it, so downloads have known
 * content. For geolocation the test puts in a client that records its calls, and it feeds
 * locations through the bridge's own callback.
 */
package com.synera.javascript

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.karumi.dexter.DexterActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import th.or.prirelor.where.MainActivity
import th.or.prirelor.where.R

/** The bridge as the page uses it: the object registered as "Android" in MainActivity's WebView. */
@RunWith(RobolectricTestRunner::class)
class SyneraJavascriptTest {

  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
  private val webView = activity.get().findViewById<WebView>(R.id.web_view)
  /**
   * The cast holds because the activity registers a SyneraJavascript under the name "Android";
   * tests call its methods and read its fields locationClient, locationCallback and db.
   */
  private val android = shadowOf(webView).getJavascriptInterface("Android") as SyneraJavascript

  // Serves each path's own name as its content.
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    // Every path answers 200 with the path itself as its body, so $base/logo serves the five bytes
    // "/logo" and a download can be checked by its text.
    createContext("/") { exchange ->
      val body = exchange.requestURI.path.toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    // Port 0 lets the system pick a free port, which base reads back.
    start()
  }
  private val base = "http://localhost:${server.address.port}"

  @After
  fun stopServer() = server.stop(0)

  /**
   * Returns the first non-null result of what, trying up to 400 times 25 ms apart, about ten
   * seconds in all. Idling the main looper before each try lets posted answers and loads run, and
   * no result in that time fails the test.
   */
  private fun <T> waitFor(what: () -> T?): T {
    repeat(400) {
      shadowOf(Looper.getMainLooper()).idle()
      what()?.let { return it }
      Thread.sleep(25)
    }
    throw AssertionError("no answer")
  }

  /** The page's callback as the bridge loads it: javascript:callback(value). */
  private fun answer(callback: String) = waitFor { shadowOf(webView).lastLoadedUrl?.takeIf { it.startsWith("javascript:$callback(") } }

  @Test
  fun setOfflineDownloadsEachFileUnderItsPathAndName() {
    // Path "" puts index.html straight in filesDir, while "/js/lib" puts app.js at
    // filesDir/js/lib/app.js.
    android.setOffline("""[{"path":"","name":"index.html","url":"$base/index"},{"path":"/js/lib","name":"app.js","url":"$base/app"}]""", 0, "saved", "failed")
    val script = File(app.filesDir, "js/lib/app.js")
    // Waits for the four bytes of "/app", so the files are read only once the last one is fully
    // written.
    waitFor { script.takeIf { it.length() == 4L } }
    assertEquals("javascript:saved(true)", answer("saved"))
    assertEquals("/index", File(app.filesDir, "index.html").readText())
    assertEquals("/app", script.readText())
  }

  @Test
  fun cacheKeepsGivesBackAndDeletesADownload() {
    android.addCache("pictures", "$base/logo", "cached", "failed")
    answer("cached")
    android.getCache("pictures", "$base/logo", "stringContent", "content", "failed")
    assertEquals("javascript:content(\"L2xvZ28\\u003d\\n\")", answer("content"))
    android.getCache("pictures", "$base/logo", "path", "path", "failed")
    // The path answer is a JSON string holding a file path, and stripping the call around it
    // leaves the path to read.
    val file = File(answer("path").removePrefix("javascript:path(\"").removeSuffix("\")"))
    assertEquals("/logo", file.readText())
    android.deleteCache("pictures", "$base/logo", "deleted", "failed")
    assertEquals("javascript:deleted(true)", answer("deleted"))
    assertFalse(file.exists())
    android.addCache("pictures", "$base/logo", "recached", "failed")
    answer("recached")
    // A null url deletes the whole "pictures" folder, so the file's parent directory is gone too.
    android.deleteCache("pictures", null, "emptied", "failed")
    assertEquals("javascript:emptied(true)", answer("emptied"))
    assertFalse(file.parentFile!!.exists())

    // A folder of "../x" would lead out of filesDir, so the bridge answers the failure callback
    // with a message.
    android.getCache("../x", "$base/logo", "path", "path", "refused")
    assertTrue(answer("refused").contains("outside of the app files directory"))
  }

  @Test
  fun storageKeepsGivesBackAndDeletesAValue() {
    android.addStorage("user", "somchai's\nhome", "stored", "failed")
    answer("stored")
    android.getStorage("user", "value", "failed")
    assertEquals("javascript:value(\"somchai\\u0027s\\nhome\")", answer("value"))
    android.deleteStorage("user", "removed", "failed")
    answer("removed")
    // The value was deleted, so the bridge answers this call's second callback, here named
    // missing, with null.
    android.getStorage("user", "value", "missing")
    assertEquals("javascript:missing(null)", answer("missing"))
  }

  @Test
  fun uniqueDeviceIdIsTheAndroidIdOrAnError() {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    android.getUniqueDeviceId("id", "failed")
    assertEquals("javascript:id(\"9774d56d682e549c\")", answer("id"))
    // With no ANDROID_ID the failure callback gets 500.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
    android.getUniqueDeviceId("id", "failed")
    assertEquals("javascript:failed(500)", answer("failed"))
  }

  @Test
  fun pushTokenFromTheMessagingServiceIsHandedToThePage() {
    // onNewToken stores the token in Cache.fcm, and getFCMToken takes no callback but answers a
    // fixed page function.
    Robolectric.buildService(SyneraMessagingService::class.java).create().get().onNewToken("token-1")
    android.getFCMToken()
    assertEquals("javascript:_syneraJsInterface_onRefreshFCMToken(\"token-1\")", answer("_syneraJsInterface_onRefreshFCMToken"))
  }

  @Test
  fun badgeIsSet() {
    android.setBadgeNotification(5, "badged", "failed")
    assertEquals("javascript:badged(true)", answer("badged"))
  }

  @Test
  fun openUrlStartsAChooser() {
    android.openUrl("https://example.com/map", "opened", "failed", "Open with")
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("https://example.com/map", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    answer("opened")
  }

  @Test
  fun geolocationAnswersAfterThePermissionCheckUntilStopped() {
    val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Google Play services' part: the client records what is asked of it; the test delivers the locations.
    val calls = mutableListOf<String>()
    // Each method called on this proxy is recorded by name and returns null, so calls shows when
    // the bridge starts and stops location updates.
    android.locationClient = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
      calls += method.name
      null
    } as FusedLocationProviderClient

    android.getGeolocation("refused", "failed")
    // The permission request starts DexterActivity, and building it from that intent and answering
    // with both permissions denied completes the check.
    Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
      .onRequestPermissionsResult(42, permissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
    // A refusal answers the default ILocation encoded twice, so the callback gets a string that
    // holds the object's JSON.
    assertEquals("javascript:refused(${Gson().toJson(Gson().toJson(ILocation()))})", answer("refused"))

    shadowOf(app).grantPermissions(*permissions)
    android.getGeolocation("located", "failed")
    val location = Location("fused").apply {
      latitude = 13.75
      longitude = 100.5
      bearing = 90f
      bearingAccuracyDegrees = 5f
    }
    // The location goes to the bridge's own callback; bearing becomes heading, while accuracy,
    // altitude and speed are never set here and stay 0.
    android.locationCallback.onLocationResult(LocationResult.create(listOf(location)))
    assertEquals("javascript:located(${Gson().toJson(Gson().toJson(ILocation(13.75, 100.5, heading = 90f)))})", answer("located"))
    // Pausing removes the updates and resuming requests them again, which gives the three calls
    // checked next.
    activity.pause().resume()
    assertEquals(listOf("requestLocationUpdates", "removeLocationUpdates", "requestLocationUpdates"), calls)

    android.stopGetGeolocation("stopped", "failed")
    assertEquals("javascript:stopped(null)", answer("stopped"))
    // After the stop this location loads nothing, so the last loaded URL still starts with stopped
    // and answer returns it at once; a located answer would make it time out.
    android.locationCallback.onLocationResult(LocationResult.create(listOf(location)))
    activity.pause().resume()
    assertEquals("javascript:stopped(null)", answer("stopped"))
    // Resuming after the stop requests nothing, so removal stays the last call.
    assertEquals("removeLocationUpdates", calls.last())
  }

  @Test
  fun cookieIsSetAndFlushed() {
    android.setCookie("https://example.com", "session=abc", "set", "failed")
    assertEquals("javascript:set(null)", answer("set"))
    assertTrue(CookieManager.getInstance().getCookie("https://example.com").contains("session=abc"))
    android.flushCookie("flushed", "failed")
    answer("flushed")
  }

  @Test
  fun speakSaysTheTextInTheLanguage() {
    android.speak("สวัสดี", "th", "spoken", "failed")
    answer("spoken")
    // ShadowTextToSpeech keeps the last engine created, which is the one the activity's
    // text-to-speech observer owns.
    val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
    assertEquals("สวัสดี", shadowOf(tts).lastSpokenText)
  }

  @Test
  fun alwaysOnKeepsTheScreenOnOrLetsItGo() {
    val flags = { activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
    // The test runs on the main thread, so runOnUiThread changes the window before alwaysOn
    // returns and no waiting is needed.
    android.alwaysOn(true, "on", "failed")
    assertTrue(flags() != 0)
    android.alwaysOn(false, "on", "failed")
    assertEquals(0, flags())
  }

  @Test
  fun closingTheActivityClosesTheStore() {
    // The database is opened first to get a handle whose state can still be read after the destroy
    // that the lifecycle observer passes on to the bridge.
    val store = android.db.writableDatabase
    activity.pause().stop().destroy()
    assertFalse(store.isOpen)
  }
}
