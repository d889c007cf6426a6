/*
 * Bridges a page shown in a WebView to native Android features. The constructor configures the
 * WebView and registers this object as the JavaScript global "Android". The page calls the
 * annotated methods, passing the names of its own callback functions, and every result goes back
 * through run, which loads a "javascript:" URL on the WebView's thread. State is shared across
 * calls: filePathCallback links the file chooser to upload, locationSuccess links getGeolocation
 * to the location callback and to resume and pause, and host, set by load, decides which links
 * stay in the WebView. The host screen must forward upload, resume, pause and destroy.
 */
package com.synera.javascript

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.ActivityResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.synera.javascript.tts.TextToSpeechLifecycleObserver
import com.synera.javascript.turn.on.screen.TurnScreenLifecycleObserver

import java.math.BigInteger
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.leolin.shortcutbadger.ShortcutBadger

class SyneraJavascript(private val webView: WebView, private val scope: LifecycleCoroutineScope, private val contractor: SyneraContractor) {

    /**
     * Held from onShowFileChooser until upload answers it, then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Host of the last URL passed to load; it stays null until load runs.
     */
    private var host: String? = null

    /**
     * Name of the page function that receives location fixes; non-null means tracking is on, so
     * resume restarts updates.
     */
    internal var locationSuccess: String? = null
    internal var locationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(webView.context)
    internal val db: DB by lazy {
        DB(webView.context)
    }

    private val cookieManager: CookieManager by lazy {
        CookieManager.getInstance()
    }
    private val tts: TextToSpeechLifecycleObserver by lazy {
        TextToSpeechLifecycleObserver(webView.context)
    }
    private val turnScreen: TurnScreenLifecycleObserver by lazy {
        TurnScreenLifecycleObserver(webView.context)
    }

    /**
     * Each non-null lifecycle assigned gets both observers added, so speech and screen state
     * follow it; assigning null only clears the field.
     */
    var lifecycle: Lifecycle? = null
        set(value) {
            value?.addObserver(tts)
            value?.addObserver(turnScreen)
            field = value
        }

    /**
     * Fixes are dropped while no callback name is set. The location goes out as JSON text, and
     * since run quotes every String, the page receives a string to parse, not an object; a missing
     * lastLocation becomes the string "null".
     */
    internal val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationSuccess?.run {
                val location = locationResult.lastLocation?.run {
                    ILocation(
                        latitude,
                        longitude,
                        accuracy,
                        altitude,
                        speed,
                        bearing
                    )
                }
                // Qualified so the call names the bridge's run from inside the String receiver
                // scope.
                this@SyneraJavascript.run(this, Gson().toJson(location))
            }
        }
    }

    init {
        setup()
    }

    /**
     * Runs once from init, so the cache is cleared whenever a bridge is created; file access is
     * what lets the offline index.html load through a file URI.
     */
    private fun setup() {
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.clearCache(true)
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            allowFileAccess = true
        }
        // Every @JavascriptInterface method becomes callable from any page this WebView loads.
        webView.addJavascriptInterface(this, "Android")
        webView.webViewClient = object : WebViewClient() {
            // This overload serves newer platforms and the String overload below serves older
            // ones; both send tel: links to the dialer and leave every other URL to browse.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString();
                return if (url != null && url.startsWith("tel:")) { tel(url);
                    return true;
                } else { return url != null && browse(url); }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return if (url != null && url.startsWith("tel:")) { tel(url);
                    return true;
                } else { return url != null && browse(url); }
            }

            // Pages of other hosts open in the browser, so that they never reach the bridge.
            private fun browse(url: String): Boolean {
                val uri = Uri.parse(url)
                // Returning false lets the WebView load the URL itself: any non-http(s) scheme,
                // such as the offline file page, and the host given to load, compared without
                // case. While host is still null, every http(s) URL that has a host goes to the
                // browser.
                if (uri.scheme !in listOf("http", "https") || uri.host.equals(host, ignoreCase = true)) {
                    return false
                }
                webView.context?.run {
                    startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
                return true
            }

            // ACTION_DIAL only opens the dialer with the number filled in. NEW_TASK is set because
            // the WebView's context may not be an activity.
            private fun tel(tel: String) {
                webView.context?.run {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(tel)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            }

            // Only failures on the page's own host reach contractor.error, so a broken third-party
            // image or script does not count as a server error.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                val pageHost = view?.url?.run { Uri.parse(this).host }
                val requestHost = request?.url?.host
                if (pageHost != null && requestHost != null && pageHost == requestHost) {
                    // The description getter needs API 23; older versions use toString, and a null
                    // error falls back to the fixed message.
                    contractor.error((if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) error?.description?.run { this.toString() } else error?.toString()) ?:"Error connecting to server")
                }
            }
        }
        // Returning true tells the WebView the callback will be answered later; the chooser intent
        // goes through contractor.start and its result comes back in upload. If createIntent gives
        // null, the callback is stored and no chooser opens.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@SyneraJavascript.filePathCallback = filePathCallback
                fileChooserParams?.createIntent()?.also {
                    it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    contractor.start(it)
                }
                return true
            }
        }
    }

    /**
     * BigInteger drops leading zero digits, so padding keeps the hex at 32 characters; a digest
     * starting with byte 0x0f would otherwise print 31. The result names files in the cache
     * folders.
     */
    private fun String.md5(): String {
        val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
        return BigInteger(1, bytes).toString(16).padStart(32, '0')
    }

    /**
     * Canonical paths resolve ".." and symlinks before the check. Adding the separator keeps a
     * sibling such as "files2" from matching the prefix "files". The uncanonicalized file is
     * returned, and the thrown SecurityException reaches the callers' catch blocks and their error
     * callbacks.
     */
    private fun insideFilesDir(file: java.io.File): java.io.File {
        val base = webView.context.filesDir.canonicalFile
        val target = file.canonicalFile
        if (target != base && !target.path.startsWith(base.path + java.io.File.separator)) {
            throw SecurityException("Path is outside of the app files directory: ${file.path}")
        }
        return file
    }

    /**
     * host is recorded before loading, so browse can use it for the first navigation. Offline,
     * files/index.html is shown instead, which setOffline can fill.
     */
    fun load(url: String) {
        host = Uri.parse(url).host
        if (Internet.connected(webView.context)) {
            webView.loadUrl(url)
        } else {
            webView.loadUrl(Uri.fromFile(java.io.File(webView.context.filesDir.toString(), "index.html")).toString())
        }
    }

    fun upload(result: ActivityResult) {
        // A cancelled or empty pick still answers, or the WebView opens no further chooser.
        if (result.data?.data == null && result.data?.clipData == null) {
            filePathCallback?.onReceiveValue(null)
        }
        // A single pick comes in data and is turned into a Uri array by parseResult.
        if (result.data?.data != null) {
            WebChromeClient.FileChooserParams.parseResult(
                result.resultCode,
                result.data
            )?.let {
                filePathCallback?.onReceiveValue(it)
            }
        }

        // Multiple picks come in clipData, one Uri per item, in order.
        result.data?.let {
            it.clipData?.let {
                var uris = ArrayList<Uri>()
                for (i in 0 until it.itemCount) {
                    uris.add(it.getItemAt(i).uri)
                }
                filePathCallback?.onReceiveValue(uris.toTypedArray())
            }
        }
        // Cleared so a later result cannot reach a callback the WebView has already been given an
        // answer on.
        filePathCallback = null
    }

    /**
     * startLocation with no name keeps the stored one, so the page keeps getting fixes under its
     * original callback.
     */
    fun resume() {
        locationSuccess?.run {
            startLocation()
        }
    }

    fun pause() {
        stopLocation()
    }

    fun destroy() {
        db.close()
    }

    /**
     * A String is JSON-quoted: the value a"b becomes javascript:cb("a\"b"). An Exception's message
     * is wrapped in IError, turned into JSON, then quoted again, so the page gets JSON text as a
     * string; a null message gives the string "null". null becomes a literal null, and anything
     * else is inserted through toString, so true gives cb(true) and 500 gives cb(500).
     */
    fun run(script: String, output: Any?) {
        when (output) {
            is String -> "javascript:$script(${Gson().toJson(output)})"
            is Exception -> "javascript:$script(${
                Gson().toJson("${output.message?.run {
                    Gson().toJson(
                        IError(
                            this
                        )
                    )
                }}")
            })"
            null -> "javascript:$script(null)"
            else -> "javascript:$script($output)"
        }.run {
            // Bridge methods and IO coroutines call run off the UI thread, so loading is posted to
            // the WebView's own thread.
            webView.post {
                webView.loadUrl(this)
            }
        }
    }

    /**
     * Dexter asks for both location permissions. When they are granted, updates come about every
     * second, never faster than every 500 ms, on the main looper. When they are refused, the
     * success callback gets an empty ILocation as JSON, not an error.
     */
    private fun startLocation(success: String? = null) {
        Dexter.withContext(webView.context)
            .withPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report != null && report.areAllPermissionsGranted()) {
                        // A null name, as from resume, leaves the stored name in place.
                        success?.run {
                            locationSuccess = this
                        }
                        locationClient.requestLocationUpdates(
                            LocationRequest.create().apply {
                                interval = 1000
                                fastestInterval = 500
                                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                            },
                            locationCallback,
                            Looper.getMainLooper()
                        )
                    } else {
                        success?.run {
                            run(this, Gson().toJson(ILocation()))
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continuing straight away shows the system dialog without a custom rationale.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    /**
     * locationSuccess is kept, so a later resume restarts tracking; only stopGetGeolocation clears
     * it.
     */
    private fun stopLocation() {
        locationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * file is a JSON array of entries with path, name and url. Each path is appended directly to
     * filesDir, so "/www" with name "index.html" ends at files/www/index.html. Every entry is
     * downloaded and written on the IO dispatcher. Each file that succeeds calls success once, and
     * each failure calls error and moves on to the next entry.
     */
    @JavascriptInterface
    fun setOffline(file: String, index: Int, success: String?, error: String?) {
        scope.launch(Dispatchers.IO) {
            Gson().fromJson<List<File>>(file, object : TypeToken<List<File>>() {}.type)?.map {
                it.apply {
                    // Paths come in with "/" and are converted to the platform separator before
                    // joining.
                    path = path.replace("/", java.io.File.separator)
                }
            }?.let {
                it.forEach {
                    try {
                        insideFilesDir(java.io.File(
                            "${webView.context.filesDir}${it.path}"
                        )).apply {
                            // The folder is created only when nothing exists there yet; mkdirs
                            // also makes missing parents.
                            if (!this.exists() && !this.isDirectory) {
                                this.mkdirs()
                            }
                        }
                        insideFilesDir(java.io.File(
                            "${webView.context.filesDir}${it.path}",
                            "${it.name}"
                        )).writeBytes(
                            IRetrofit2.api.download(it.url).bytes()
                        )
                        success?.also {
                            run(success, true)
                        }
                    } catch (e: Exception) {
                        error?.run {
                            run(error, e)
                        }
                    }
                }
            }
        }
    }

    /**
     * A cache entry is the file filesDir/name/md5(url), so caching the same URL again overwrites
     * it. The download and write run on the IO dispatcher.
     */
    @JavascriptInterface
    fun addCache(name: String, url: String, success: String?, error: String?) {
        scope.launch(Dispatchers.IO) {
            try {
                insideFilesDir(java.io.File(
                    "${webView.context.filesDir}${java.io.File.separator}$name"
                )).apply {
                    if (!this.exists() && !this.isDirectory) {
                        this.mkdirs()
                    }
                }
                insideFilesDir(java.io.File(
                    "${webView.context.filesDir}${java.io.File.separator}$name",
                    url.md5()
                )).writeBytes(
                    IRetrofit2.api.download(url).bytes()
                )
                success?.also {
                    run(success, true)
                }
            } catch (e: Exception) {
                error?.run {
                    run(error, e)
                }
            }
        }
    }

    /**
     * Unlike addCache this runs synchronously on the bridge thread. "stringContent" returns the
     * bytes as Base64 DEFAULT, which breaks lines every 76 characters; any other returnType
     * returns the file's path without checking that it exists. A missing file only fails, and
     * calls error, in the Base64 branch.
     */
    @JavascriptInterface
    fun getCache(
        name: String,
        url: String,
        returnType: String,
        success: String,
        error: String?
    ) {
        try {
            if (returnType == "stringContent") {
                run(
                    success,
                    Base64.encodeToString(
                        insideFilesDir(java.io.File(
                            "${webView.context.filesDir}${java.io.File.separator}$name",
                            url.md5()
                        )).readBytes(),
                        Base64.DEFAULT
                    )
                )
            } else {
                run(
                    success,
                    insideFilesDir(java.io.File(
                        "${webView.context.filesDir}${java.io.File.separator}$name",
                        url.md5()
                    )).path
                )
            }
        } catch (e: Exception) {
            error?.run {
                run(error, e)
            }
        }
    }

    /**
     * With a url, one entry is removed; with a null url, the whole name folder goes. If nothing
     * exists, neither callback fires.
     */
    @JavascriptInterface
    fun deleteCache(name: String, url: String?, success: String?, error: String?) {
        try {
            var file = url?.run {
                java.io.File(
                    "${webView.context.filesDir}${java.io.File.separator}$name",
                    this.md5()
                )
            } ?: java.io.File(
                "${webView.context.filesDir}${java.io.File.separator}$name"
            )
            // Called only for its exception; file itself is what gets deleted.
            insideFilesDir(file)
            if (file.exists()) {
                if (!file.deleteRecursively()) {
                    throw java.io.IOException("Could not delete ${file.path}")
                }
                success?.also {
                    run(success, true)
                }
            }
        } catch (e: Exception) {
            error?.run {
                run(error, e)
            }
        }
    }

    /**
     * DB work runs on the IO dispatcher; run can be called from there because it posts to the
     * WebView.
     */
    @JavascriptInterface
    fun addStorage(key: String, value: String, success: String, error: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                db.add(key, value)
                run(success, true)
            }
        }
    }

    @JavascriptInterface
    fun getStorage(key: String, success: String, error: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                // A missing key calls error with a null argument.
                db.get(key)?.run {
                    run(success, this)
                } ?: run(error, null)
            }
        }
    }

    @JavascriptInterface
    fun deleteStorage(key: String, success: String, error: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                db.delete(key)
                run(success, true)
            }
        }
    }

    /**
     * Reads ANDROID_ID; if it is null, error is called with 500.
     */
    @JavascriptInterface
    fun getUniqueDeviceId(success: String, error: String) {
        Settings.Secure.getString(
            webView.context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.run {
            run(success, this)
        } ?: run(error, 500)
    }

    /**
     * The token goes to a fixed page function, not a passed name, and Cache.saved is set only when
     * a token exists; otherwise nothing is sent.
     */
    @JavascriptInterface
    fun getFCMToken() {
        Cache.fcm?.run {
            Cache.saved = true
            run("_syneraJsInterface_onRefreshFCMToken", this)
        }
    }

    /**
     * The count is applied to the launcher icon through ShortcutBadger, and success always
     * follows.
     */
    @JavascriptInterface
    fun setBadgeNotification(number: Int, success: String, error: String) {
        ShortcutBadger.applyCount(webView.context, number)
        run(success, true)
    }

    /**
     * The URL opens through a chooser with the given title, so the user picks the app.
     */
    @JavascriptInterface
    fun openUrl(url: String, success: String, error: String, title: String) {
        try {
            webView.context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    title
                )
            )
            run(success, true)
        } catch (e: Error) {
            e.message?.run {
                run(error, IError(this))
            }
        }
    }

    /**
     * success is stored by startLocation and then called for every fix until stopGetGeolocation.
     */
    @JavascriptInterface
    fun getGeolocation(success: String, errorCallbackName: String) {
        try {
            startLocation(success)
        } catch (e: Exception) {
            run(errorCallbackName, e)
        }
    }

    /**
     * Clearing the name first keeps resume from starting updates again.
     */
    @JavascriptInterface
    fun stopGetGeolocation(callbackName: String, errorCallbackName: String) {
        try {
            locationSuccess = null
            stopLocation()
            run(callbackName, null)
        } catch (e: Exception) {
            run(errorCallbackName, e)
        }
    }

    /**
     * flush writes the cookie store to disk right away, not at the manager's own timing.
     */
    @JavascriptInterface
    fun setCookie(domain: String, cookie: String, callbackName: String, errorCallbackName: String) {
        try {
            cookieManager.setCookie(domain, cookie)
            cookieManager.flush()
            run(callbackName, null)
        } catch (e: Exception) {
            run(errorCallbackName, e)
        }
    }

    @JavascriptInterface
    fun flushCookie(callbackName: String, errorCallbackName: String) {
        try {
            cookieManager.flush()
            run(callbackName, null)
        } catch (e: Exception) {
            run(errorCallbackName, e)
        }
    }

    /**
     * Speech goes through the observer tied to lifecycle; success is sent once the call returns.
     */
    @JavascriptInterface
    fun speak(text: String, lang: String, success: String, error: String) {
        try {
            tts.speak(text, lang)
            run(success, true)
        } catch (e: Exception) {
            run(error, e)
        }
    }

    /**
     * The observer attached to lifecycle applies the requested screen state.
     */
    @JavascriptInterface
    fun alwaysOn(on: Boolean, success: String, error: String) {
        try {
            turnScreen.turnScreen(on)
            run(success, true)
        } catch (e: Exception) {
            run(error, e)
        }
    }
}
