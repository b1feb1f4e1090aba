/*
 * Runs the whole BLE flow once as a scripted demo with no assertions: scan, connect, one float32
 * notification per reading, then disconnect. It drains after every step so the printed scripts
 * keep their order.
 */
package de.selrovo.selrovo

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: starts the app under Robolectric and plays the web page (calls on AndroidLaser) and a
 * DISTO meter over BLE (Robolectric's Bluetooth shadows), sending the readings of -Dreadings (metres, comma
 * separated). Prints every script that the app evaluated in the WebView, one a line.
 */
@RunWith(RobolectricTestRunner::class)
class LaserExample {
    @Test
    fun run() {
        // Defaults to 1.234 and 0.5. Spaces around entries are trimmed, and a non-numeric entry
        // throws before the app starts.
        val readings = System.getProperty("readings", "1.234,0.5").split(',').map { it.trim().toFloat() }
        val app = AppRun()
        val meter = app.device("00:11:22:33:44:55", "DISTO D2 1234", BluetoothDevice.DEVICE_TYPE_LE)

        println("isAvailable: " + app.bridge.isAvailable())
        app.bridge.startScan("DISTO")
        app.drain()
        val scanner = shadowOf(app.adapter.bluetoothLeScanner)
        // The first registered callback belongs to the scan just started, and the meter's name
        // passes the DISTO prefix.
        scanner.scanCallbacks.first().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(meter, null, -58, 0L))
        app.drain()

        app.bridge.connect(meter.address)
        app.drain()
        val service = AppRun.distoService()
        // Called after connect, so the GATT it picks is the one the bridge opened.
        val gatt = app.connectGatt(meter, service)
        app.drain()
        for (r in readings) {
            app.notify(gatt, service.getCharacteristic(AppRun.DISTO_MEAS), AppRun.float32(r))
            app.drain()
        }
        app.bridge.disconnect()
        app.drain()

        app.scripts.forEach { println(it) }
    }
}
