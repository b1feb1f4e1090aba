/*
 * Drives LaserBridge through AppRun and checks the scripts it evaluates in the page. The tests
 * cover availability, scanning with a name prefix, refusals when Bluetooth is off or the address
 * is bad, BLE connect with subscription and payload decoding, disconnect, debug raw events, and
 * the classic socket reader. Most checks match substrings of the JSON passed to window callbacks.
 * BLE tests pump the looper with drain, while the classic test uses await because its reader runs
 * on its own thread.
 */
package de.selrovo.selrovo

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LaserBridgeTest {

    private val meterAddress = "00:11:22:33:44:55"
    private val otherService = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    private val otherChar = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

    /**
     * Pulls the argument of every window.onLaserMeasure call, in script order, and skips other
     * scripts: window.onLaserMeasure(12.75) gives 12.75. A non-numeric argument throws.
     */
    private fun List<String>.measures() =
        mapNotNull { Regex("""window\.onLaserMeasure\(([^)]*)\)""").find(it)?.groupValues?.get(1)?.toDouble() }

    @Test
    fun availableOnlyWhileBluetoothIsOn() {
        val run = AppRun()
        assertTrue(run.bridge.isAvailable())
        // Switched off after the bridge was built, so isAvailable has to read the adapter state on
        // each call.
        shadowOf(run.adapter).setEnabled(false)
        assertFalse(run.bridge.isAvailable())
    }

    @Test
    fun scanReportsBondedDevicesThenMatchingScanResults() {
        val run = AppRun()
        val bondedLe = run.device("00:11:22:33:44:01", "DISTO X3", BluetoothDevice.DEVICE_TYPE_LE)
        val bondedClassic = run.device("00:11:22:33:44:02", "Meter SPP", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(run.adapter).setBondedDevices(setOf(bondedLe, bondedClassic))

        // The prefix is lowercase, yet "DISTO D2" matches below and "Headset" does not, so the
        // name match ignores case.
        run.bridge.startScan("disto")
        val start = run.drain()
        // Bonded devices come first, with rssi 0 and bonded true, and their transport follows the
        // device type; the started event is the last script.
        assertTrue(start.any { it.contains("address:\"00:11:22:33:44:01\",rssi:0,transport:\"ble\",bonded:true") })
        assertTrue(start.any { it.contains("address:\"00:11:22:33:44:02\",rssi:0,transport:\"classic\",bonded:true") })
        assertTrue(start.any { it.contains("{\"type\":\"paired\",\"count\":2}") })
        assertTrue(start.last().contains("{\"type\":\"scan\",\"status\":\"started\",\"prefix\":\"disto\"}"))

        val callback = shadowOf(run.adapter.bluetoothLeScanner).scanCallbacks.single()
        val disto = run.device(meterAddress, "DISTO D2", BluetoothDevice.DEVICE_TYPE_LE)
        val other = run.device("00:11:22:33:44:66", "Headset", BluetoothDevice.DEVICE_TYPE_LE)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(other, null, -70, 0L))
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(disto, null, -58, 0L))
        // Keeps only the device fields between ({ and }); the single entry shows that the
        // non-matching Headset result produced no script.
        assertEquals(
            listOf("name:\"DISTO D2\",address:\"$meterAddress\",rssi:-58,transport:\"ble\",bonded:false"),
            run.drain().map { it.substringAfter("({").substringBefore("})") }
        )

        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        val failed = run.drain()
        // Code 3 is SCAN_FAILED_INTERNAL_ERROR passed through unchanged, and the error comes
        // before the stopped event.
        assertTrue(failed[0].contains("\"type\":\"error\",\"message\":\"Scan fehlgeschlagen\",\"code\":3"))
        assertTrue(failed[1].contains("\"status\":\"stopped\""))

        // an empty prefix takes every device
        run.bridge.startScan("")
        run.drain()
        // single() also shows that the failed scan's callback is no longer registered.
        shadowOf(run.adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(other, null, -70, 0L))
        assertTrue(run.drain().single().contains("name:\"Headset\""))
    }

    @Test
    fun scanAndConnectRefuseWhileBluetoothIsOff() {
        val run = AppRun(bluetoothOn = false)
        run.bridge.startScan("DISTO")
        run.bridge.connect(meterAddress)
        // Each of the two calls answers with its own error, so the count is 2.
        assertEquals(2, run.drain().count { it.contains("\"type\":\"error\",\"message\":\"Bluetooth ist deaktiviert\"") })
    }

    @Test
    fun stopScanStopsARunningScanOnly() {
        val run = AppRun()
        run.bridge.startScan("DISTO")
        run.drain()
        run.bridge.stopScan()
        assertTrue(run.drain().single().contains("{\"type\":\"scan\",\"status\":\"stopped\"}"))
        assertTrue(shadowOf(run.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // A second stop with no scan running evaluates nothing.
        run.bridge.stopScan()
        assertTrue(run.drain().isEmpty())
    }

    @Test
    fun bleConnectSubscribesAndTurnsNotificationsIntoMeasurements() {
        val run = AppRun()
        // A dual-mode device is still reached over BLE, as the transport in the state events
        // shows.
        val meter = run.device(meterAddress, "DISTO D2", BluetoothDevice.DEVICE_TYPE_DUAL)
        val disto = AppRun.distoService()
        val other = AppRun.service(otherService, otherChar to BluetoothGattCharacteristic.PROPERTY_NOTIFY)

        run.bridge.connect(meterAddress)
        val gatt = run.connectGatt(meter, disto, other)
        val states = run.drain()
        assertTrue(states.any { it.contains("\"status\":\"connecting\",\"transport\":\"ble\"") })
        assertTrue(states.any { it.contains("\"status\":\"connected\",\"transport\":\"ble\"") })
        assertTrue(states.any { it.contains("{\"type\":\"notify\",\"status\":\"subscribing\",\"leica\":true}") })
        // Raw events appear only with debug on, and this test leaves debug off.
        assertTrue(states.none { it.contains("onLaserRaw") })
        val meas = disto.getCharacteristic(AppRun.DISTO_MEAS)
        val ch = other.getCharacteristic(otherChar)
        // Each characteristic is enabled to match its property: indication for the indicate one
        // and notification for the notify one, including the characteristic outside the meter's
        // own service.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, meas.getDescriptor(AppRun.CCCD).value)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ch.getDescriptor(AppRun.CCCD).value)

        // Four payload forms, each giving one measurement: a float on the meter's characteristic,
        // text with a decimal comma, an 8-byte little-endian double, and a 4-byte float on the
        // other service.
        run.notify(gatt, meas, AppRun.float32(2.5f))
        run.notify(gatt, ch, "D 12,75 m".toByteArray())
        run.notify(gatt, ch, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(3.125).array())
        run.notify(gatt, ch, AppRun.float32(0.75f))
        assertEquals(listOf(2.5, 12.75, 3.125, 0.75), run.drain().measures())
    }

    @Test
    fun disconnectClosesTheGattAndAnswersDisconnected() {
        val run = AppRun()
        val meter = run.device(meterAddress, "DISTO D2", BluetoothDevice.DEVICE_TYPE_LE)
        run.bridge.connect(meterAddress)
        val gatt = run.connectGatt(meter, AppRun.distoService())
        run.drain()

        run.bridge.disconnect()
        // The disconnected event must be the last script, and the GATT must be closed, not only
        // disconnected.
        assertTrue(run.drain().last().contains("{\"type\":\"connect\",\"status\":\"disconnected\"}"))
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun debugSendsRawEventsWhileOn() {
        val run = AppRun()
        val meter = run.device(meterAddress, "DISTO D2", BluetoothDevice.DEVICE_TYPE_LE)
        val disto = AppRun.distoService()

        run.bridge.setDebug(true)
        // Switching debug on is answered at once with a single confirmation script.
        assertTrue(run.drain().single().contains("{\"type\":\"debug\",\"enabled\":true}"))
        run.bridge.connect(meterAddress)
        val gatt = run.connectGatt(meter, disto)
        // An MTU change to 185 with status 0 has to show up as an mtu raw event.
        shadowOf(gatt).gattCallback.onMtuChanged(gatt, 185, 0)
        run.notify(gatt, disto.getCharacteristic(AppRun.DISTO_MEAS), byteArrayOf(0, 0, 0xc0.toByte(), 0x3f))
        val raw = run.drain().filter { it.contains("window.onLaserRaw(") }.map { it.substringAfter("\"type\":\"").substringBefore('"') }
        assertEquals(setOf("services", "subscribe", "descriptor_write", "mtu", "ble_rx"), raw.toSet())
        // Payload bytes are reported in order, two lowercase hex digits each, together with the
        // byte count.
        assertTrue(run.scripts.any { it.contains("\"type\":\"ble_rx\",\"uuid\":\"${AppRun.DISTO_MEAS}\",\"hex\":\"0000c03f\",\"len\":4") })

        run.bridge.setDebug(false)
        run.notify(gatt, disto.getCharacteristic(AppRun.DISTO_MEAS), AppRun.float32(1f))
        // Once debug is switched off, a further notification produces no raw event.
        assertTrue(run.drain().none { it.contains("onLaserRaw") })
    }

    @Test
    fun classicConnectReadsLinesUntilTheStreamEnds() {
        val run = AppRun()
        val meter = run.device(meterAddress, "Meter SPP", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // Robolectric hands out one RFCOMM socket: the one the bridge will open
        val socket = meter.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

        // Debug is on so that the classic_rx events checked below are sent.
        run.bridge.setDebug(true)
        run.bridge.connect(meterAddress)
        run.await("\"status\":\"connected\",\"transport\":\"classic\"")
        val feeder = shadowOf(socket).inputStreamFeeder
        // Both CRLF and LF end a line, and "0,5" reads as 0.5.
        feeder.write("1.234 m\r\n".toByteArray())
        feeder.write("0,5 m\n".toByteArray())
        feeder.flush()
        assertEquals(listOf(1.234, 0.5), run.await("onLaserMeasure(0.5)").measures())
        assertTrue(run.scripts.any { it.contains("\"type\":\"classic_rx\",\"text\":\"1.234 m") })

        // a line that arrives in two reads is one measurement
        feeder.write("Distance: 1.".toByteArray())
        feeder.flush()
        // The fragment gets a raw event of its own right away, but no measurement until the
        // newline arrives in the next read.
        run.await("\"text\":\"Distance: 1.\"")
        feeder.write("234 m\n".toByteArray())
        feeder.flush()
        assertEquals(listOf(1.234), run.await("onLaserMeasure(1.234)").measures())

        // connecting again while the old session still reads (on a fresh socket): the new one reads on once the old one ends
        ShadowBluetoothDevice.reset()
        val next = shadowOf(meter.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        run.bridge.connect(meterAddress)
        feeder.close()
        run.await("\"status\":\"connected\",\"transport\":\"classic\"")
        next.inputStreamFeeder.write("2 m\n".toByteArray())
        next.inputStreamFeeder.flush()
        assertEquals(listOf(2.0), run.await("onLaserMeasure(2.0)").measures())

        next.inputStreamFeeder.close()
        // Closing the stream ends the session, which is reported as disconnected on the classic
        // transport.
        run.await("\"status\":\"disconnected\",\"transport\":\"classic\"")
    }

    @Test
    fun connectRefusesAnAddressThatIsNotOne() {
        val run = AppRun()
        run.bridge.connect("not an address")
        assertTrue(run.drain().last().contains("{\"type\":\"error\",\"message\":\"Ungültige Geräteadresse\"}"))
    }
}
