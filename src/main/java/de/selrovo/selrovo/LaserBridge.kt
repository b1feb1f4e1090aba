package de.selrovo.selrovo

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class LaserBridge(
    private val context: Context,
    private val webView: WebView,
    private val permissionRequester: PermissionRequester
) {

    interface PermissionRequester {
        fun hasBluetoothPermissions(): Boolean
        fun requestBluetoothPermissions()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    private val isScanning = AtomicBoolean(false)
    private val bleSeen = HashSet<String>() // address

    private var debug: Boolean = false

    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var gatt: BluetoothGatt? = null

    // Descriptor writes are queued and written one at a time
    private val descQueue = ArrayDeque<Pair<BluetoothGattDescriptor, ByteArray>>()
    private var descWriting = false
    private val subscribed = HashSet<UUID>() // characteristics whose descriptor write succeeded

    // Classic
    private var classicSocket: BluetoothSocket? = null
    private val classicIoExecutor = Executors.newSingleThreadExecutor()
    private val classicRunning = AtomicBoolean(false)
    private val classicSession = AtomicInteger(0)

    // Leica DISTO D2 (BLE)
    private val UUID_LEICA_SERVICE = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94")
    private val UUID_LEICA_MEAS = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94")
    private val UUID_LEICA_UNITS = UUID.fromString("3ab10102-f831-4395-b29d-570977d5bf94")

    private val UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // ---------------- Public API ----------------

    @JavascriptInterface
    fun isAvailable(): Boolean = bluetoothAdapter != null && bluetoothAdapter.isEnabled

    @JavascriptInterface
    fun setDebug(enabled: Boolean) {
        debug = enabled
        emitState("debug", mapOf("enabled" to enabled))
    }

    @JavascriptInterface
    fun requestPermissions() {
        permissionRequester.requestBluetoothPermissions()
    }

    @JavascriptInterface
    fun startScan(namePrefix: String?) {
        if (bluetoothAdapter == null) {
            emitState("error", mapOf("message" to "BluetoothAdapter nicht verfügbar"))
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            emitState("error", mapOf("message" to "Bluetooth ist deaktiviert"))
            return
        }
        if (!permissionRequester.hasBluetoothPermissions()) {
            emitState("error", mapOf("message" to "Bluetooth-Berechtigungen fehlen"))
            return
        }
        if (isScanning.getAndSet(true)) return

        // report bonded devices first
        emitPairedDevices()

        scanner = bluetoothAdapter.bluetoothLeScanner
        if (scanner == null) {
            emitState("error", mapOf("message" to "BLE Scanner nicht verfügbar"))
            isScanning.set(false)
            return
        }

        bleSeen.clear()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val prefix = (namePrefix ?: "").trim()

        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                val adv = result.scanRecord
                val name = device.name ?: adv?.deviceName ?: ""
                val addr = device.address

                if (prefix.isNotEmpty() && !name.startsWith(prefix, ignoreCase = true)) return

                bleSeen.add(addr)
                emitDeviceFound(name, addr, result.rssi, "ble", false)
            }

            override fun onScanFailed(errorCode: Int) {
                emitState("error", mapOf("message" to "Scan fehlgeschlagen", "code" to errorCode))
                stopScan()
            }
        }

        try {
            scanner?.startScan(null, settings, scanCallback)
            emitState("scan", mapOf("status" to "started", "prefix" to prefix))
        } catch (e: SecurityException) {
            emitState("error", mapOf("message" to "Keine Berechtigung für BLE-Scan", "detail" to (e.message ?: "")))
            stopScan()
        } catch (e: Exception) {
            emitState("error", mapOf("message" to "Scan konnte nicht gestartet werden", "detail" to (e.message ?: "")))
            stopScan()
        }
    }

    @JavascriptInterface
    fun stopScan() {
        if (!isScanning.getAndSet(false)) return
        try {
            scanCallback?.let { cb -> scanner?.stopScan(cb) }
        } catch (_: Exception) {
        }
        scanCallback = null
        emitState("scan", mapOf("status" to "stopped"))
    }

    @JavascriptInterface
    fun connect(address: String) {
        if (bluetoothAdapter == null) {
            emitState("error", mapOf("message" to "BluetoothAdapter nicht verfügbar"))
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            emitState("error", mapOf("message" to "Bluetooth ist deaktiviert"))
            return
        }
        if (!permissionRequester.hasBluetoothPermissions()) {
            emitState("error", mapOf("message" to "Bluetooth-Berechtigungen fehlen"))
            return
        }

        stopScan()
        disconnect()

        val device = try { bluetoothAdapter.getRemoteDevice(address) } catch (_: IllegalArgumentException) { null }
        if (device == null) {
            emitState("error", mapOf("message" to "Ungültige Geräteadresse"))
            return
        }

        val name = device.name ?: ""
        val type = device.type // DEVICE_TYPE_CLASSIC, DEVICE_TYPE_LE, DEVICE_TYPE_DUAL, DEVICE_TYPE_UNKNOWN

        // Heuristic: Classic-only devices go over Classic; others try BLE first.
        val shouldTryBleFirst = (type != BluetoothDevice.DEVICE_TYPE_CLASSIC) &&
            ((type == BluetoothDevice.DEVICE_TYPE_LE) ||
            bleSeen.contains(address) || name.contains("DISTO", ignoreCase = true) || name.contains("", ignoreCase = true))

        if (shouldTryBleFirst) {
            emitState("connect", mapOf("status" to "connecting", "transport" to "ble", "address" to address, "name" to name))
            connectBle(device)
        } else {
            emitState("connect", mapOf("status" to "connecting", "transport" to "classic", "address" to address, "name" to name))
            connectClassic(device, allowBleFallback = true)
        }
    }

    @JavascriptInterface
    fun disconnect() {
        disconnectClassic()
        val g = gatt
        gatt = null
        if (g != null) {
            try { g.disconnect() } catch (_: Exception) {}
            safeCloseGatt(g)
        }
        descQueue.clear()
        subscribed.clear()
        descWriting = false
        emitState("connect", mapOf("status" to "disconnected"))
    }

    // ---------------- BLE: Leica D2 focused ----------------

    private fun connectBle(device: BluetoothDevice) {
        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    emitState("connect", mapOf("status" to "error", "transport" to "ble", "gattStatus" to status))
                    safeCloseGatt(gatt)
                    return
                }

                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        try { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
                        try { gatt.requestMtu(185) } catch (_: Exception) {}

                        emitState("connect", mapOf("status" to "connected", "transport" to "ble"))
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        emitState("connect", mapOf("status" to "disconnected", "transport" to "ble"))
                        safeCloseGatt(gatt)
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                if (debug) emitRaw("mtu", mapOf("mtu" to mtu, "status" to status))
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    emitState("error", mapOf("message" to "Service Discovery fehlgeschlagen", "transport" to "ble", "gattStatus" to status))
                    return
                }

                if (debug) {
                    val services = gatt.services?.map { it.uuid.toString() } ?: emptyList()
                    emitRaw("services", mapOf("services" to services))
                }

                // 1) Try Leica focused subscription
                val leicaOk = subscribeLeicaD2(gatt)

                // 2) Also subscribe to all notifiable characteristics
                subscribeToAllNotifiesQueued(gatt)

                emitState("notify", mapOf("status" to "subscribing", "leica" to leicaOk))
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                if (debug) emitRaw("descriptor_write", mapOf("uuid" to descriptor.uuid.toString(), "status" to status))
                if (status == BluetoothGatt.GATT_SUCCESS) subscribed.add(descriptor.characteristic.uuid)
                descWriting = false
                writeNextDescriptor(gatt)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                handleIncoming(characteristic.uuid, value)
            }

            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                val v = characteristic.value ?: return
                handleIncoming(characteristic.uuid, v)
            }
        }

        gatt = device.connectGatt(context, false, cb)
    }

    private fun subscribeLeicaD2(gatt: BluetoothGatt): Boolean {
        val svc = gatt.getService(UUID_LEICA_SERVICE) ?: return false
        val meas = svc.getCharacteristic(UUID_LEICA_MEAS)
        val units = svc.getCharacteristic(UUID_LEICA_UNITS)

        var ok = false
        if (meas != null) ok = enableIndicateOrNotifyQueued(gatt, meas) || ok
        if (units != null) ok = enableIndicateOrNotifyQueued(gatt, units) || ok
        return ok
    }

    private fun subscribeToAllNotifiesQueued(gatt: BluetoothGatt) {
        val services = gatt.services ?: emptyList()
        for (s in services) {
            for (c in (s.characteristics ?: emptyList())) {
                val p = c.properties
                val canNotify = (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                val canIndicate = (p and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                if (!canNotify && !canIndicate) continue
                enableIndicateOrNotifyQueued(gatt, c)
            }
        }
        // kick queue once
        writeNextDescriptor(gatt)
    }

    private fun enableIndicateOrNotifyQueued(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic): Boolean {
        val p = ch.properties
        val canNotify = (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val canIndicate = (p and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        if (!canNotify && !canIndicate) return false

        try { gatt.setCharacteristicNotification(ch, true) } catch (_: Exception) { return false }

        val cccd = ch.getDescriptor(UUID_CCCD) ?: return false
        val enableVal = if (canIndicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

        descQueue.add(cccd to enableVal)

        if (debug) {
            emitRaw("subscribe", mapOf(
                "service" to (ch.service?.uuid?.toString() ?: ""),
                "char" to ch.uuid.toString(),
                "mode" to if (canIndicate) "indicate" else "notify"
            ))
        }
        return true
    }

    private fun writeNextDescriptor(gatt: BluetoothGatt) {
        if (descWriting) return
        val next = if (descQueue.isEmpty()) null else descQueue.removeFirst()
        if (next == null) {
            emitState("notify", mapOf("status" to "subscribed", "count" to subscribed.size))
            return
        }

        descWriting = true
        try {
            val (desc, value) = next
            desc.value = value
            val ok = gatt.writeDescriptor(desc)
            if (!ok) {
                // If write didn't start, continue (avoid stalling the queue)
                descWriting = false
                writeNextDescriptor(gatt)
            }
        } catch (_: Exception) {
            descWriting = false
            writeNextDescriptor(gatt)
        }
    }

    private fun safeCloseGatt(g: BluetoothGatt) {
        try { g.close() } catch (_: Exception) {}
    }

    private fun handleIncoming(uuid: UUID, value: ByteArray) {
        if (debug) {
            emitRaw("ble_rx", mapOf(
                "uuid" to uuid.toString(),
                "hex" to value.joinToString("") { b -> "%02x".format(b) },
                "len" to value.size
            ))
        }

        // Leica measurement characteristic: 4-byte little-endian float
        if (uuid == UUID_LEICA_MEAS && value.size == 4) {
            val f = try {
                ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
            } catch (_: Exception) { Double.NaN }

            if (!f.isInfinite() && !f.isNaN()) {
                emitMeasure(f)
                return
            }
        }

        // Generic fallback: parse ASCII float
        val asString = try { String(value, Charsets.UTF_8).trim() } catch (_: Exception) { "" }
        parseMeasurement(asString, value)?.let { emitMeasure(it) }
    }

    private fun parseMeasurement(asString: String, raw: ByteArray): Double? {
        if (asString.isNotBlank()) {
            val m = Regex("""([-+]?[0-9]+([\.,][0-9]+)?)""").find(asString)
            if (m != null) return m.value.replace(',', '.').toDoubleOrNull()
        }

        // If ASCII failed, maybe it's a 4-byte float
        if (raw.size == 4) {
            return try { ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).float.toDouble().takeIf { !it.isInfinite() && !it.isNaN() } }
            catch (_: Exception) { null }
        }

        // Or 8-byte double
        if (raw.size == 8) {
            return try { ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).double.takeIf { !it.isInfinite() && !it.isNaN() } }
            catch (_: Exception) { null }
        }

        return null
    }

    private fun emitMeasure(v: Double) {
        mainHandler.post {
            val js = "(function(){try{ if(window.onLaserMeasure){ window.onLaserMeasure($v); } else if(window.MP_onLaserMeasure){ window.MP_onLaserMeasure($v); } }catch(e){} })();"
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Emit discovered device to JS.
     * Calls window.onAndroidLaserDeviceFound({name,address,rssi,transport,bonded})
     */
    private fun emitDeviceFound(name: String, address: String, rssi: Int, transport: String, bonded: Boolean) {
        mainHandler.post {
            val safeName = name.replace("\\", "\\\\").replace("\"", "\\\"")
            val js = "(function(){try{ if(window.onAndroidLaserDeviceFound){ window.onAndroidLaserDeviceFound({" +
                "name:\"$safeName\",address:\"$address\",rssi:$rssi,transport:\"$transport\",bonded:${if (bonded) "true" else "false"}" +
                "}); } }catch(e){} })();"
            webView.evaluateJavascript(js, null)
        }
    }

    @Suppress("MissingPermission")
    private fun emitPairedDevices() {
        val a = bluetoothAdapter ?: return
        try {
            val bonded = a.bondedDevices ?: emptySet()
            for (d in bonded) {
                val name = d.name ?: ""
                val addr = d.address ?: continue
                val transport = if (d.type == BluetoothDevice.DEVICE_TYPE_LE) "ble" else "classic"
                emitDeviceFound(name, addr, 0, transport, true)
            }
            emitState("paired", mapOf("count" to bonded.size))
        } catch (_: Exception) {}
    }

    // ---------------- Classic Bluetooth ----------------

    @Suppress("MissingPermission")
    private fun connectClassic(device: BluetoothDevice, allowBleFallback: Boolean) {
        disconnectClassic()
        classicRunning.set(true)
        val session = classicSession.incrementAndGet()

        classicIoExecutor.execute {
            var connected = false
            var fallback = false
            var lastErr = ""

            try {
                try { bluetoothAdapter?.cancelDiscovery() } catch (_: Exception) {}

                val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

                // Prefer SPP
                try {
                    classicSocket = device.createRfcommSocketToServiceRecord(sppUuid)
                    classicSocket?.connect()
                    connected = true
                } catch (e: Exception) {
                    lastErr = e.message ?: "SPP UUID connect failed"
                    try { classicSocket?.close() } catch (_: Exception) {}
                    classicSocket = null
                }

                // Fallback reflection RFCOMM channel 1
                if (!connected) {
                    try {
                        val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        classicSocket = m.invoke(device, 1) as BluetoothSocket
                        classicSocket?.connect()
                        connected = true
                    } catch (e: Exception) {
                        lastErr = e.message ?: "Reflection RFCOMM connect failed"
                        try { classicSocket?.close() } catch (_: Exception) {}
                        classicSocket = null
                    }
                }

                if (connected && classicSocket?.isConnected == true) {
                    emitState("connect", mapOf("status" to "connected", "transport" to "classic"))
                    readClassicLoop(classicSocket!!.inputStream)
                } else {
                    emitState("connect", mapOf("status" to "error", "transport" to "classic", "message" to "Classic Connect fehlgeschlagen", "detail" to lastErr))
                    if (allowBleFallback) {
                        // fallback: try BLE connect on same device
                        fallback = true
                        emitState("connect", mapOf("status" to "connecting", "transport" to "ble", "note" to "fallback"))
                        mainHandler.post { connectBle(device) }
                    }
                }
            } catch (e: SecurityException) {
                emitState("connect", mapOf("status" to "error", "transport" to "classic", "message" to "Keine Berechtigung", "detail" to (e.message ?: "")))
            } catch (e: Exception) {
                emitState("connect", mapOf("status" to "error", "transport" to "classic", "message" to "Classic Connect fehlgeschlagen", "detail" to (e.message ?: "")))
            } finally {
                // a newer connect owns the running flag and the socket by now
                if (classicSession.get() == session) disconnectClassic()
                if (!fallback) emitState("connect", mapOf("status" to "disconnected", "transport" to "classic"))
            }
        }
    }

    private fun disconnectClassic() {
        classicRunning.set(false)
        val s = classicSocket
        classicSocket = null
        if (s != null) {
            try { s.close() } catch (_: Exception) {}
        }
    }

    private fun readClassicLoop(input: InputStream) {
        val buf = ByteArray(256)
        val sb = StringBuilder()

        while (classicRunning.get()) {
            val n = try { input.read(buf) } catch (_: Exception) { break }
            if (n <= 0) break

            val chunk = try { String(buf, 0, n, Charsets.UTF_8) } catch (_: Exception) { continue }

            if (debug) emitRaw("classic_rx", mapOf("text" to chunk))

            sb.append(chunk)
            var s = sb.toString()

            var idx = s.indexOfAny(charArrayOf('\n', '\r'))
            while (idx >= 0) {
                val line = s.substring(0, idx).trim()
                if (line.isNotBlank()) {
                    parseMeasurement(line, line.toByteArray(Charsets.UTF_8))?.let { emitMeasure(it) }
                }
                s = s.substring(idx + 1)
                idx = s.indexOfAny(charArrayOf('\n', '\r'))
            }

            sb.setLength(0)
            sb.append(s.takeLast(1024))

            // a number at the end may still be arriving: parse the unfinished line once something follows a digit
            if (sb.length >= 10 && Regex("""[0-9][^0-9.,]""").containsMatchIn(sb.trim())) {
                val line = sb.toString().trim()
                parseMeasurement(line, line.toByteArray(Charsets.UTF_8))?.let {
                    emitMeasure(it)
                    sb.setLength(0)
                }
            }
        }
    }

    // ---------------- State / Debug ----------------

    private fun emitState(type: String, data: Map<String, Any?> = emptyMap()) {
        mainHandler.post {
            val js = "(function(){try{ if(window.onAndroidLaserState){ window.onAndroidLaserState(${buildJson(type, data)}); } }catch(e){} })();"
            webView.evaluateJavascript(js, null)
        }
    }

    private fun emitRaw(kind: String, data: Map<String, Any?> = emptyMap()) {
        mainHandler.post {
            if (!debug) return@post
            val js = "(function(){try{ if(window.onLaserRaw){ window.onLaserRaw(${buildJson(kind, data)}); } }catch(e){} })();"
            webView.evaluateJavascript(js, null)
        }
    }

    private fun buildJson(type: String, data: Map<String, Any?>): String {
        val sb = StringBuilder()
        sb.append("{\"type\":\"").append(escape(type)).append("\"")
        for ((k, v) in data) sb.append(",\"").append(escape(k)).append("\":").append(valueToJson(v))
        sb.append("}")
        return sb.toString()
    }

    private fun valueToJson(v: Any?): String = when (v) {
        null -> "null"
        is Number -> v.toString()
        is Boolean -> if (v) "true" else "false"
        is String -> "\"" + escape(v) + "\""
        is List<*> -> v.joinToString(prefix = "[", postfix = "]") { valueToJson(it) }
        else -> "\"" + escape(v.toString()) + "\""
    }

    private fun escape(s: String): String =
        s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")
}
