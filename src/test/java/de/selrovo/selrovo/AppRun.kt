/*
 * Builds a Robolectric fixture around MainActivity and its bridge, and pumps the main looper to
 * collect the scripts that the bridge evaluates in the WebView. The constructor sets the Bluetooth
 * state and the permissions before the activity is created. Tests then call bridge methods, feed
 * meter events through the GATT helpers, and read the results with drain, or with await when
 * another thread posts them. The companion builds the meter's GATT service and little-endian float
 * payloads.
 */
package de.selrovo.selrovo

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * The app under Robolectric as the tests and the example drive it: MainActivity started with Bluetooth on or off
 * and the Bluetooth permissions granted or not; the page's side is the bridge that MainActivity hands the WebView
 * and the scripts that the app evaluates there; the meter's side is Robolectric's Bluetooth shadows.
 */
class AppRun(bluetoothOn: Boolean = true, granted: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter!!

    /**
     * Runs before the activity property below, because Kotlin initializes in declaration order, so
     * MainActivity starts with this adapter state and these grants.
     */
    init {
        shadowOf(adapter).setEnabled(bluetoothOn)
        if (granted) grant()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView: WebView = activity.findViewById(R.id.webView)!!
    val bridge = shadowOf(webView).getJavascriptInterface("AndroidLaser") as LaserBridge

    /** Every script the app has evaluated in the WebView, in order. */
    val scripts = mutableListOf<String>()

    /**
     * Grants the API S Bluetooth pair, which is what MainActivity asks for on the SDK these tests
     * run on, as MainActivityTest asserts.
     */
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Runs the main looper one task at a time, keeping each script evaluated; returns the new ones. */
    fun drain(): List<String> {
        val from = scripts.size
        val looper = shadowOf(Looper.getMainLooper())
        // The shadow keeps only the last evaluated script, so tasks run one at a time and any new
        // reference after a task is recorded. Comparing by identity lets an equal script that is
        // evaluated again count twice.
        while (!looper.isIdle) {
            val before = shadowOf(webView).lastEvaluatedJavascript
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== before) scripts.add(js)
        }
        return scripts.subList(from, scripts.size).toList()
    }

    /** Drains until a script contains [text], failing after 5 s (the classic reader posts from its own thread). */
    fun await(text: String): List<String> {
        val from = scripts.size
        val end = System.currentTimeMillis() + 5000
        // Only scripts added since this call count. It polls every 10 ms, and the result also
        // holds any scripts that the same drain added after the match.
        while (scripts.drop(from).none { it.contains(text) }) {
            if (System.currentTimeMillis() > end) throw AssertionError("no script with $text in ${scripts.drop(from)}")
            drain()
            Thread.sleep(10)
        }
        return scripts.drop(from)
    }

    fun device(address: String, name: String, type: Int): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
        }

    /** The GATT that the bridge opened to [device], with [services] to discover, connected. */
    fun connectGatt(device: BluetoothDevice, vararg services: BluetoothGattService): BluetoothGatt {
        // Takes the most recent GATT that the device opened, so call this only after
        // bridge.connect.
        val gatt = shadowOf(device).bluetoothGatts.last()
        for (s in services) {
            shadowOf(gatt).addDiscoverableService(s)
            s.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        }
        // Delivers the connected state to the bridge's GATT callback; per the tests, the bridge
        // then discovers the added services and subscribes.
        shadowOf(gatt).notifyConnection(device.address)
        return gatt
    }

    /**
     * Invokes the callback directly on the test thread; collect the resulting scripts with drain.
     */
    fun notify(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch, value)

    companion object {
        val DISTO_SERVICE: UUID = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94")
        val DISTO_MEAS: UUID = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94")
        val DISTO_UNITS: UUID = UUID.fromString("3ab10102-f831-4395-b29d-570977d5bf94")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun service(uuid: UUID, vararg chars: Pair<UUID, Int>) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).also { s ->
                for ((c, props) in chars) {
                    val ch = BluetoothGattCharacteristic(c, props, BluetoothGattCharacteristic.PERMISSION_READ)
                    // Every characteristic gets a writable configuration descriptor, and the tests
                    // read back from it the enable value that the bridge wrote.
                    ch.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                    s.addCharacteristic(ch)
                }
            }

        fun distoService() = service(
            DISTO_SERVICE,
            DISTO_MEAS to BluetoothGattCharacteristic.PROPERTY_INDICATE,
            DISTO_UNITS to BluetoothGattCharacteristic.PROPERTY_NOTIFY
        )

        // Four IEEE 754 bytes, low byte first: 2.5f gives 00 00 20 40.
        fun float32(v: Float): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array()
    }
}
