package com.jalmelia.nuestrorincon

import java.nio.file.Path
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import servidor.ServidorRincon

// El arranque de la app en su anfitrión, Robolectric: sirve la carpeta -Dcarpeta (por defecto target/)
// con el servidor de stubs/, deja que Robolectric cree App desde el manifiesto, abre la actividad del
// launcher y dice qué muestra. mvn -q test -Dtest=Arranque -Dcarpeta=CARPETA
class Arranque : Prueba() {
    @Test
    fun arrancar() {
        ServidorRincon.iniciar(Path.of(System.getProperty("carpeta", "target")), Path.of("stubs/rincon.p12"))
        val c = abrir()
        println("${app.javaClass.simpleName} abrió ${c.get().javaClass.simpleName}, que muestra ${shadowOf(web(c)).lastLoadedUrl}")
    }
}
