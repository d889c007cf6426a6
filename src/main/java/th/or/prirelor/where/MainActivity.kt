/*
 * Hosts a web page in a WebView driven by SyneraJavascript, with a splash screen shown while it
 * starts. onCreate sets up the error panel and SyneraJavascript, registers an activity-result
 * launcher, then loads a URL. That URL is the launching intent's URI when its scheme and host
 * match the R.string.host URL, and the host URL otherwise. SyneraJavascript calls back through
 * SyneraContractor: error shows a message in the error panel, and start launches an intent whose
 * result is passed to synera.upload. Back presses step through the WebView history first, and that
 * history is saved and restored with the activity's bundle.
 */
package th.or.prirelor.where

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.synera.javascript.SyneraContractor
import com.synera.javascript.SyneraJavascript
import com.synera.javascript.SyneraLifecycleObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), SyneraContractor {

  private lateinit var synera: SyneraJavascript
  private lateinit var result: ActivityResultLauncher<Intent>
  private lateinit var error: View
  private lateinit var text: AppCompatTextView

  override fun onCreate(savedInstanceState: Bundle?) {
    val screen = installSplashScreen()
    super.onCreate(savedInstanceState)
    // This holds the splash screen with no time limit until the resumed coroutine below clears the
    // condition.
    screen.setKeepOnScreenCondition {
      true
    }
    setContentView(R.layout.activity_main)
    // This must run before the load call at the end of onCreate, because it initialises the
    // lateinit synera.
    setupView()
    // Registered during onCreate, before the activity starts; a non-null result is handed to
    // synera for upload.
    result = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      it?.let(synera::upload)
    }
    // Keep the splash screen up for three seconds once resumed
    lifecycleScope.launchWhenResumed {
      withContext(Dispatchers.Default) {
        delay(3000L)
      }
      withContext(Dispatchers.Main) {
        screen.setKeepOnScreenCondition {
          false
        }
      }
    }
    // The launch URI is kept when it matches the host, even if its case differs, for example an
    // upper-case host name. Absent or foreign data falls back to the host URL.
    synera.load(intent?.data?.takeIf(::isHostUrl)?.toString() ?: getString(R.string.host))
  }

  private fun isHostUrl(uri: Uri): Boolean {
    val home = Uri.parse(getString(R.string.host))
    // If the host URL has no host, no URI matches, and the host URL is always loaded.
    return home.host != null &&
      uri.scheme.equals(home.scheme, ignoreCase = true) &&
      uri.host.equals(home.host, ignoreCase = true)
  }

  private fun setupView() {
    setupError()
    setupWebView()
  }

  private fun setupError() {
    error = findViewById(R.id.error)
    text = error.findViewById(R.id.error_text)
    error.findViewById<MaterialButton>(R.id.try_again_button).setOnClickListener {
      // Retrying always reloads the host URL, not the page that failed.
      findViewById<WebView>(R.id.web_view).loadUrl(getString(R.string.host))
      error.visibility = View.GONE
    }
  }

  private fun setupWebView() {
    synera = SyneraJavascript(findViewById(R.id.web_view), lifecycleScope, this).also {
      it.lifecycle = lifecycle
      lifecycle.addObserver(SyneraLifecycleObserver(it))
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    findViewById<WebView>(R.id.web_view).saveState(outState)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    findViewById<WebView>(R.id.web_view).restoreState(savedInstanceState)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    val webView = findViewById<WebView>(R.id.web_view)
    if (webView.canGoBack()) {
      webView.goBack()
    } else {
      super.onBackPressed()
    }
  }

  override fun error(error: String) {
    // The panel stays visible until the retry button hides it.
    text.text = error
    this.error.visibility = View.VISIBLE
  }

  override fun start(intent: Intent) {
    // The result comes back through the launcher registered in onCreate.
    result.launch(intent)
  }
}
