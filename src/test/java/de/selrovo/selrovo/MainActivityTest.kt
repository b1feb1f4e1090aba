/*
 * Checks MainActivity under AppRun: the start URL, the JavaScript and progress-bar wiring, and the
 * permission path from the bridge to the activity, which refuses scan and connect until the
 * permissions are granted.
 */
package de.selrovo.selrovo

import android.Manifest
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsStartUrlWithBridgeAndProgress() {
        val run = AppRun()
        val progress = run.activity.findViewById<View>(R.id.progress)!!

        assertEquals("http://localhost:8080/", shadowOf(run.webView).lastLoadedUrl)
        assertTrue(run.webView.settings.javaScriptEnabled)
        assertEquals(View.VISIBLE, progress.visibility)
        val client = shadowOf(run.webView).webViewClient
        client.onPageFinished(run.webView, "http://localhost:8080/")
        assertEquals(View.GONE, progress.visibility)
        client.onPageStarted(run.webView, "http://localhost:8080/next", null)
        assertEquals(View.VISIBLE, progress.visibility)
    }

    @Test
    fun permissionsAreAskedForAndRefuseScanAndConnectUntilGranted() {
        val run = AppRun(granted = false)

        run.bridge.requestPermissions()
        // The request is posted to the UI thread, so the looper must run before the request is
        // recorded.
        run.drain()
        // Expects the API S pair, which shows that the tests run on an SDK where MainActivity
        // takes that branch.
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(run.activity).lastRequestedPermission.requestedPermissions
        )
        assertFalse(run.activity.hasBluetoothPermissions())
        run.bridge.startScan("")
        run.bridge.connect("00:11:22:33:44:55")
        assertEquals(2, run.drain().count { it.contains("\"message\":\"Bluetooth-Berechtigungen fehlen\"") })

        // A grant made afterwards takes effect at once, because permissions are checked on each
        // call rather than cached.
        run.grant()
        assertTrue(run.activity.hasBluetoothPermissions())
        run.bridge.startScan("")
        assertTrue(run.drain().any { it.contains("\"status\":\"started\"") })
    }
}
