/*
 * Hosts a web page that reaches Bluetooth laser meters through LaserBridge, which is registered in
 * the page as the script object AndroidLaser, and answers the bridge's permission questions.
 * onCreate ties a progress bar to page loads, enables JavaScript and adds the bridge before it
 * loads the start URL. Permission checks and requests both use one permission list that depends on
 * the SDK level.
 */
package de.selrovo.selrovo

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class MainActivity : Activity(), LaserBridge.PermissionRequester {

    /**
     * Chosen once, when the activity is constructed: from API S on, the two runtime Bluetooth
     * permissions; below that, fine location, which BLE scanning needs on those versions.
     */
    private val bluetoothPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webView = findViewById<WebView>(R.id.webView)!!
        val progress = findViewById<ProgressBar>(R.id.progress)!!

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
            }
        }
        // Added before loadUrl because a JavaScript interface only shows up in pages loaded after
        // it is added. The activity is passed both as the bridge's first argument and as its
        // PermissionRequester.
        webView.addJavascriptInterface(LaserBridge(this, webView, this), "AndroidLaser")
        webView.loadUrl(getString(R.string.start_url))
    }

    override fun hasBluetoothPermissions(): Boolean =
        bluetoothPermissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    // The bridge calls this from the page's JavaScript thread
    override fun requestBluetoothPermissions() {
        runOnUiThread { requestPermissions(bluetoothPermissions, REQUEST_BLUETOOTH) }
    }

    companion object {
        private const val REQUEST_BLUETOOTH = 1
    }
}
