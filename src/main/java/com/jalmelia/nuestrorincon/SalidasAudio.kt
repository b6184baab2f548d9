package com.jalmelia.nuestrorincon

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import org.json.JSONArray
import org.json.JSONObject

// Elige por dónde sale el audio de las llamadas (auricular del teléfono, parlante, audífonos o
// Bluetooth) y sigue los dispositivos que se conectan o se sacan mientras dura la llamada.
class SalidasAudio(context: Context, private val cambio: () -> Unit) {

    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var activa = false
    private var video = false
    /**
     * Reported by json() even when no call is active, so it starts as the earpiece before any
     * routing has happened.
     */
    private var actual = "auricular"

    // traduce el tipo de dispositivo del sistema a las salidas que conoce la app; null si no sirve.
    private fun tipoDe(t: Int): String? = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "auricular"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "parlante"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "audifonos"
        else -> if (Build.VERSION.SDK_INT >= 31 && t == AudioDeviceInfo.TYPE_BLE_HEADSET) "bluetooth" else null
    }

    // qué dispositivos están hoy: siempre el teléfono y el parlante, sumados los audífonos o el
    // Bluetooth si hay; el Bluetooth con el nombre con que el sistema lo conoce.
    private fun disponibles(): LinkedHashMap<String, String> {
        // The phone and speaker are always offered, so usar() never falls back when one of these
        // two is asked for.
        val opciones = linkedMapOf("auricular" to "Teléfono", "parlante" to "Parlante")
        val lista = if (Build.VERSION.SDK_INT >= 31) am.availableCommunicationDevices
        else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        for (d in lista) {
            // Device types the app doesn't know are skipped.
            val tipo = tipoDe(d.type) ?: continue
            when (tipo) {
                "bluetooth" -> opciones[tipo] = d.productName?.toString()?.takeIf { it.isNotBlank() } ?: "Bluetooth"
                "audifonos" -> opciones[tipo] = "Audífonos"
            }
        }
        return opciones
    }

    // a dónde conviene ir por defecto: al Bluetooth o a los audífonos si están, y si no al
    // parlante si hay videollamada o al auricular.
    private fun porDefecto(opciones: Map<String, String>): String =
        listOf("bluetooth", "audifonos").firstOrNull { it in opciones } ?: if (video) "parlante" else "auricular"

    // se conecta o se saca un dispositivo mientras hay una llamada: si se fue el que estábamos
    // usando nos vamos a uno que quede, y si aparecieron audífonos o Bluetooth los tomamos de una.
    private val vigilante = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            if (!activa) return
            val tipos = added.mapNotNull { tipoDe(it.type) }
            // Only the first Bluetooth or wired device added takes over. cambio() runs on every
            // callback so the client refreshes its list.
            tipos.firstOrNull { it == "bluetooth" || it == "audifonos" }?.let { usar(it) }
            cambio()
        }
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            if (!activa) return
            // Routing changes only when the removed device was the one in use.
            if (removed.any { tipoDe(it.type) == actual }) usar(porDefecto(disponibles()))
            cambio()
        }
    }

    // manda el sonido por la salida pedida, o por la de por defecto si no está disponible.
    // En Android 12 en adelante con el dispositivo de comunicación del sistema; antes, con el
    // parlante y el canal SCO de Bluetooth.
    @JavascriptInterface
    fun usar(tipo: String) {
        val opciones = disponibles()
        // An unknown or vanished output falls back to the default instead of failing.
        val tipoUsar = if (tipo in opciones) tipo else porDefecto(opciones)
        // Routing failures are swallowed, and actual is still updated to tipoUsar.
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                val dispositivo = am.availableCommunicationDevices.firstOrNull { tipoDe(it.type) == tipoUsar }
                // If no communication device matches, the choice goes back to the system.
                if (dispositivo != null) am.setCommunicationDevice(dispositivo) else am.clearCommunicationDevice()
            } else {
                when (tipoUsar) {
                    "bluetooth" -> {
                        am.isSpeakerphoneOn = false
                        am.startBluetoothSco()
                        // SCO is started before it is marked on, and the speaker is turned off
                        // first so it doesn't take the audio.
                        am.setBluetoothScoOn(true)
                    }
                    "parlante" -> {
                        if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.setBluetoothScoOn(false) }
                        am.isSpeakerphoneOn = true
                    }
                    else -> { // "auricular" y "audifonos" (por cable): fuera del parlante
                        if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.setBluetoothScoOn(false) }
                        am.isSpeakerphoneOn = false
                    }
                }
            }
        }
        actual = tipoUsar
    }

    // prende la supervisión durante la llamada.
    @JavascriptInterface
    fun empezar(conVideo: Boolean) {
        // A second call while active changes nothing, including the video flag.
        if (activa) return
        activa = true
        video = conVideo
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
        // The initial route is set before the callback is registered, so callbacks only react to
        // later changes.
        usar(porDefecto(disponibles()))
        am.registerAudioDeviceCallback(vigilante, Handler(Looper.getMainLooper()))
    }

    // al colgar: se acaba la vigilia y el audio vuelve a lo normal.
    @JavascriptInterface
    fun terminar() {
        if (!activa) return
        activa = false
        runCatching { am.unregisterAudioDeviceCallback(vigilante) }
        runCatching {
            // The route is released before returning to MODE_NORMAL.
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            else { am.isSpeakerphoneOn = false; if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.setBluetoothScoOn(false) } }
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    // lo que necesita el cliente: si está activa, por dónde va y los dispositivos para el selector.
    @JavascriptInterface
    fun json(): String {
        val opciones = ArrayList<JSONObject>()
        for ((tipo, nombre) in disponibles()) opciones.add(JSONObject().put("tipo", tipo).put("nombre", nombre))
        return JSONObject().put("activa", activa).put("actual", actual).put("opciones", JSONArray(opciones)).toString()
    }
}
