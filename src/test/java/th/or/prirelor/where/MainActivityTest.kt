/*
 * Checks MainActivity under Robolectric as the system would start it: the splash hold, what the
 * WebView first loads online, offline and from links, the error panel, back handling, saved state,
 * link routing and the file chooser. Each test launches its own activity through launch, which
 * runs the full setup from create to resume. request builds the main-frame GET requests that are
 * fed to the WebView client. The file chooser test installs a WebView provider made of proxies and
 * removes it again at the end.
 */
package th.or.prirelor.where

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * The home address; tests join paths to it, such as home + "news/1", to make pages of the same
   * host.
   */
  private val home = context.getString(R.string.host)

  /** MainActivity as Android starts it: through the manifest's launcher intent (or the intent given). */
  private fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  private val ActivityController<MainActivity>.webView get() = get().findViewById<WebView>(R.id.web_view)

  /**
   * Only the URL varies; each request claims to be a main-frame GET with no gesture and no
   * redirect.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun launchKeepsTheSplashForThreeSecondsThenShowsHome() {
    // Taken before launch, so the three seconds checked below include setup.
    val started = System.currentTimeMillis()
    val activity = launch()
    val content = activity.get().findViewById<View>(android.R.id.content)
    // dispatchOnPreDraw returns true while a listener cancels drawing, which is how the splash
    // holds back the first frame.
    assertTrue("splash kept", content.viewTreeObserver.dispatchOnPreDraw())
    // Polls every 100 ms and idles the main looper so delayed work runs, until drawing is let
    // through or ten seconds pass.
    while (content.viewTreeObserver.dispatchOnPreDraw() && System.currentTimeMillis() - started < 10_000) {
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(System.currentTimeMillis() - started >= 3000)
    assertFalse("splash released", content.viewTreeObserver.dispatchOnPreDraw())
    println("MainActivity loaded: " + shadowOf(activity.webView).lastLoadedUrl)
    assertEquals(home, shadowOf(activity.webView).lastLoadedUrl)
  }

  @Test
  fun offlineLaunchLoadsTheSavedIndex() {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network the activity loads the index.html kept in filesDir instead of home.
    shadowOf(connectivity).setActiveNetworkInfo(null)
    assertEquals("file://" + java.io.File(context.filesDir, "index.html").path, shadowOf(launch().webView).lastLoadedUrl)
  }

  @Test
  fun deepLinkOfTheHomeHostIsLoadedAndAnyOtherLoadsHome() {
    val link = Intent(Intent.ACTION_VIEW, Uri.parse(home + "news/1"))
    // The manifest's intent filter sends links of the home host to MainActivity, which loads them
    // as given.
    assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    assertEquals(home + "news/1", shadowOf(launch(link).webView).lastLoadedUrl)
    val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news/1"))
    assertEquals(home, shadowOf(launch(other).webView).lastLoadedUrl)
  }

  @Test
  fun loadErrorOfTheHomeHostShowsThePanelAndTryAgainReloadsHome() {
    val activity = launch().get()
    val webView = activity.findViewById<WebView>(R.id.web_view)
    val client = shadowOf(webView).webViewClient
    val panel = activity.findViewById<View>(R.id.error)
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
    // An error from another host's script leaves the panel hidden.
    client.onReceivedError(webView, request("https://example.com/ad.js"), error)
    assertEquals(View.GONE, panel.visibility)
    client.onReceivedError(webView, request(home + "app.js"), error)
    assertEquals(View.VISIBLE, panel.visibility)
    assertEquals("net::ERR_NAME_NOT_RESOLVED", activity.findViewById<TextView>(R.id.error_text).text.toString())
    // Going to another page first shows that try again loads home rather than reloading the
    // current page.
    webView.loadUrl(home + "other")
    activity.findViewById<View>(R.id.try_again_button).performClick()
    assertEquals(View.GONE, panel.visibility)
    assertEquals(home, shadowOf(webView).lastLoadedUrl)
  }

  @Test
  @Suppress("DEPRECATION")
  fun backStepsThroughHistoryThenLeaves() {
    val activity = launch().get()
    val webView = shadowOf(activity.findViewById<WebView>(R.id.web_view))
    // While there is history, back calls goBack and the activity stays; without history, back
    // finishes the activity and goBack is not called again.
    webView.setCanGoBack(true)
    activity.onBackPressed()
    assertEquals(1, webView.goBackInvocations)
    assertFalse(activity.isFinishing)
    webView.setCanGoBack(false)
    activity.onBackPressed()
    assertEquals(1, webView.goBackInvocations)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun webViewStateIsSavedAndRestored() {
    val activity = launch()
    shadowOf(activity.webView).pushEntryToHistory(home + "page/2")
    // Recreating saves the WebView's history in the instance state and restores it, so the pushed
    // page is current again.
    activity.recreate()
    assertEquals(home + "page/2", activity.webView.copyBackForwardList().currentItem!!.url)
  }

  @Test
  fun telLinkOpensTheDialerAndOtherHostsTheBrowser() {
    val activity = launch()
    val client = shadowOf(activity.webView).webViewClient
    // A tel link is taken away from the WebView and handed to the dialer.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:021234567")))
    val dial = shadowOf(activity.get()).nextStartedActivity
    assertEquals(Intent.ACTION_DIAL, dial.action)
    assertEquals("tel:021234567", dial.dataString)
    // Pages of the home host return false, so the WebView loads them; other hosts return true and
    // open in a browser.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(home + "page")))
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/page")))
    val browser = shadowOf(activity.get()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, browser.action)
    assertEquals("https://example.com/page", browser.dataString)
  }

  @Test
  fun fileChooserHandsTheChosenFilesToThePage() {
    val activity = launch()
    val chooser = shadowOf(activity.webView).webChromeClient
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN_MULTIPLE
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
    // The WebView provider's part, which Robolectric lacks: a result's data is the chosen file.
    val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
      (args[1] as Intent?)?.data?.let { arrayOf(it) }
    }
    // Every provider method returns the Statics proxy, so the lookup of the provider's statics
    // finds it.
    val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
    // Set here so that parsing a chooser result goes through the proxies; it is cleared at the end
    // so other tests do not see it.
    ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    val chosen = mutableListOf<List<Uri>?>()
    // Records each answer the page would get, with null for a cancel.
    val callback = ValueCallback<Array<Uri>> { chosen += it?.toList() }
    val one = Uri.parse("content://media/1")
    val two = Uri.parse("content://media/2")

    assertTrue(chooser.onShowFileChooser(activity.webView, callback, params))
    var picker = shadowOf(activity.get()).nextStartedActivityForResult.intent
    // MODE_OPEN_MULTIPLE shows up as EXTRA_ALLOW_MULTIPLE on the picker that was started.
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    shadowOf(activity.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(one))
    assertEquals(listOf(listOf(one)), chosen)

    chooser.onShowFileChooser(activity.webView, callback, params)
    picker = shadowOf(activity.get()).nextStartedActivityForResult.intent
    // This result has its two items only in clipData and no data, which the Statics proxy would
    // turn into null, so the activity itself reads the clip items to answer one and two.
    val several = Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } }
    shadowOf(activity.get()).receiveResult(picker, Activity.RESULT_OK, several)
    assertEquals(listOf(one, two), chosen[1])

    chooser.onShowFileChooser(activity.webView, callback, params)
    picker = shadowOf(activity.get()).nextStartedActivityForResult.intent
    // A cancel hands null to the page's callback.
    shadowOf(activity.get()).receiveResult(picker, Activity.RESULT_CANCELED, null)
    assertEquals(listOf(listOf(one), listOf(one, two), null), chosen)
    ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
  }
}
