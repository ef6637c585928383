// A plain stand-in for the samples server behind https://samples.example/, which can't be had
// here: it serves a folder's files under /encoding-samples/ over HTTPS and stores each log upload
// posted to /logs/upload as a file in another folder.
//
//   java -cp target/classes standin.SamplesServer [--address A] [--port P] [--files DIR]
//        [--uploads DIR] [--keystore FILE] [--password PW]
//
// The name samples.example reaches it through the JVM's jdk.net.hosts.file, and its certificate
// through javax.net.ssl.trustStore (see the README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SamplesServer {
    private final HttpsServer server;

    public SamplesServer(String address, int port, final File files, final File uploads, File keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/encoding-samples/", exchange -> {
            File file = new File(files, exchange.getRequestURI().getPath().substring("/encoding-samples/".length()));
            System.out.println("GET " + exchange.getRequestURI());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
                answer(exchange, 404, new byte[0]);
                return;
            }
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        });
        server.createContext("/logs/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            uploads.mkdirs();
            File stored = new File(uploads, "upload-" + System.currentTimeMillis() + ".txt");
            Files.write(stored.toPath(), body);
            System.out.println("POST " + exchange.getRequestURI() + ": " + body.length + " bytes stored in " + stored);
            answer(exchange, 200, new byte[0]);
        });
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.3", password = "samples";
        int port = 443;
        File files = new File("stubs/samples"), uploads = new File("target/uploads"), keystore = new File("target/samples.p12");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": address = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--files": files = new File(args[i + 1]); break;
                case "--uploads": uploads = new File(args[i + 1]); break;
                case "--keystore": keystore = new File(args[i + 1]); break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        new SamplesServer(address, port, files, uploads, keystore, password).start();
        System.out.println("Samples server at https://" + address + ":" + port + "/encoding-samples/, serving " + files);
    }
}
