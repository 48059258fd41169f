/*
 * Hosts the web UI in a WebView that loads bundled assets from a virtual https origin and exposes
 * a Host object to page scripts as GarladorHost. VPN consent, the file chooser and file export
 * each launch a system activity with their own request code, and onActivityResult routes the
 * result by that code. Each flow keeps one pending callback or content field, which is cleared
 * once its result arrives. Back presses go first to the page's garladorBack function; if it does
 * not handle them, the task moves to the background.
 */
package xyz.garlador.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

import androidx.webkit.WebViewAssetLoader

/** Embeds the web UI (assets/index.html) in a WebView and provides the
 *  GarladorHost bridge. */
class MainActivity : Activity() {
  private lateinit var web: WebView
  private lateinit var host: Host
  /**
   * Holds the page's pending file-chooser callback. A new chooser request first answers the old
   * one with null so the WebView is not left waiting.
   */
  private var fileCb: ValueCallback<Array<Uri>>? = null
  /**
   * Only one VPN request can be pending. A second ensureVpnPermission call made before the result
   * arrives overwrites both callbacks, so the earlier pair never runs.
   */
  private var vpnDenied: (() -> Unit)? = null

  // Callbacks for the pending VPN permission request.
  private var vpnGranted: (() -> Unit)? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#F5F7FB")) }
    web = WebView(this).apply { setBackgroundColor(Color.TRANSPARENT) }
    root.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    setContentView(root)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // Android 15+ draws edge-to-edge: pad the root for the system bars,
      // the display cutout and the IME.
      root.setOnApplyWindowInsetsListener { v, ins ->
        val i = ins.getInsets(
          WindowInsets.Type.systemBars() or
          WindowInsets.Type.displayCutout() or
          WindowInsets.Type.ime()
        )
        v.setPadding(i.left, i.top, i.right, i.bottom)
        // Consuming the insets keeps them from also reaching the WebView, so the padding is
        // applied once, at the root.
        WindowInsets.CONSUMED
      }
    }

    val assets = WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
      .build()
    web.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      textZoom = 100
      allowFileAccess = false
      allowContentAccess = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      // Adds a marker the page can match, for example "... GarladorAndroid/1.0" when the package
      // version name cannot be read.
      userAgentString += " GarladorAndroid/${versionName()}"
    }
    host = Host(this, web)
    web.addJavascriptInterface(host, "GarladorHost")
    web.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) =
        assets.shouldInterceptRequest(r.url)
      override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
        // Navigation inside the asset origin stays in the WebView. Links to any other host open
        // through openUrl.
        if (r.url.host == "appassets.androidplatform.net") return false
        openUrl(r.url.toString()); return true   // external links -> system browser
      }
    }
    web.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(w: WebView, cb: ValueCallback<Array<Uri>>,
                                     p: FileChooserParams): Boolean {
        fileCb?.onReceiveValue(null); fileCb = cb
        // If no activity can handle the chooser intent, the callback is dropped and false is
        // returned, so the WebView does not expect a result.
        return try { startActivityForResult(p.createIntent(), REQ_FILE); true }
               catch (e: Exception) { fileCb = null; false }
      }
    }
    web.loadUrl("https://appassets.androidplatform.net/assets/index.html")

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
          PackageManager.PERMISSION_GRANTED)
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
      // On Android 13 and later, back gestures arrive through this dispatcher. onBackPressed
      // handles older versions.
      onBackInvokedDispatcher.registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT) { goBack() }
    }
  }

  fun versionName(): String = try {
    packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
  } catch (e: Exception) { "1.0" }

  /**
   * The JavaScript result string is "true" only when garladorBack exists and returns exactly true.
   * A missing function or any other return value sends the task to the background instead of
   * finishing the activity.
   */
  private fun goBack() = web.evaluateJavascript(
    "(window.garladorBack && window.garladorBack()) === true"
  ) { r -> if (r != "true") moveTaskToBack(true) }

  @Deprecated("Used below Android 13")
  override fun onBackPressed() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) goBack() else super.onBackPressed() }

  // -- VPN permission. --
  fun ensureVpnPermission(onGranted: () -> Unit, onDenied: () -> Unit) {
    // prepare returns null when the app already has VPN consent. In that case onGranted runs at
    // once on the caller's thread and no dialog is shown.
    val prep = VpnService.prepare(this)
    if (prep == null) { onGranted(); return }
    vpnGranted = onGranted; vpnDenied = onDenied
    runOnUiThread { startActivityForResult(prep, REQ_VPN) }
  }

  fun openVpnSettings() = runOnUiThread {
    try { startActivity(Intent("android.settings.VPN_SETTINGS")) } catch (_: Exception) {}
  }

  fun openUrl(u: String) = runOnUiThread {
    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } catch (_: Exception) {}
  }

  // -- Export via the Storage Access Framework. --
  private var pendingSave: String? = null
  /**
   * The content waits in pendingSave until the picker returns. A second save started before then
   * replaces it.
   */
  fun saveFile(name: String, content: String) = runOnUiThread {
    pendingSave = content
    startActivityForResult(
      Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("text/plain").putExtra(Intent.EXTRA_TITLE, name),
      REQ_SAVE)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(req: Int, res: Int, data: Intent?) {
    super.onActivityResult(req, res, data)
    when (req) {
      REQ_FILE -> { fileCb?.onReceiveValue(
        if (res == RESULT_OK && data != null)
          WebChromeClient.FileChooserParams.parseResult(res, data) else null); fileCb = null }
      REQ_VPN -> { if (res == RESULT_OK) vpnGranted?.invoke() else vpnDenied?.invoke()
        vpnGranted = null; vpnDenied = null }
      REQ_SAVE -> { val uri = data?.data; val c = pendingSave
        if (res == RESULT_OK && uri != null && c != null)
          // The text is written as UTF-8. A cancelled picker or a missing URI discards the pending
          // content.
          contentResolver.openOutputStream(uri)?.use { it.write(c.toByteArray()) }
        pendingSave = null }
    }
  }

  private companion object {
    const val REQ_FILE = 71
    const val REQ_VPN = 72
    const val REQ_SAVE = 73
  }

  /**
   * Host is shut down only when the activity is really finishing, not when it is recreated after a
   * configuration change.
   */
  override fun onDestroy() { if (isFinishing) host.shutdown(); super.onDestroy() }
}
