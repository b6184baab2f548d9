// Stand-in for the app's server at https://rincon.example (BASE): a small HTTPS server on 127.0.0.1:443
// over a folder. GET serves the file at the request's path (404 when there is none); POST stores the
// request's body at that path and answers 200; under /api/ a request without a session cookie gets 401.
// Its certificate, for rincon.example, is stubs/rincon.p12 (password "rincon"); stubs/hosts points the
// name at 127.0.0.1. Alone, from the project's folder: java stubs/servidor/servidor/ServidorRincon.java FOLDER
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorRincon {
    private static HttpsServer servidor;
    private static volatile Path carpeta;

    // Starts the server once; a later call only gives it another folder.
    public static synchronized void iniciar(Path carpeta, Path almacen) throws Exception {
        ServidorRincon.carpeta = carpeta.toAbsolutePath().normalize();
        if (servidor != null) return;
        char[] clave = "rincon".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(almacen)) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", ServidorRincon::atender);
        servidor.start();
    }

    private static void atender(HttpExchange e) throws IOException {
        String ruta = e.getRequestURI().getPath();
        Path archivo = carpeta.resolve(ruta.substring(1)).normalize();
        byte[] cuerpo = null;
        int estado = 404;
        if (ruta.startsWith("/api/") && e.getRequestHeaders().getFirst("Cookie") == null) {
            estado = 401;
        } else if (!archivo.startsWith(carpeta)) {
            estado = 404;
        } else if ("POST".equals(e.getRequestMethod())) {
            Files.createDirectories(archivo.getParent());
            Files.write(archivo, e.getRequestBody().readAllBytes());
            estado = 200;
        } else if (Files.isRegularFile(archivo)) {
            cuerpo = Files.readAllBytes(archivo);
            estado = 200;
        }
        e.sendResponseHeaders(estado, cuerpo == null || cuerpo.length == 0 ? -1 : cuerpo.length);
        if (cuerpo != null) e.getResponseBody().write(cuerpo);
        e.close();
    }

    public static void main(String[] args) throws Exception {
        iniciar(Path.of(args[0]), Path.of("stubs/rincon.p12"));
        System.out.println("https://rincon.example -> " + carpeta);
    }
}
