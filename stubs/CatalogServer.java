/*
 * Stand-in for the store's server at StoreCatalog.BASE: an HTTPS server on 127.0.0.1:443 that
 * serves the signed catalog and the APK files. Not part of the app. The catalog is signed at
 * request time with stubs/catalog_key.pem, whose public half is the app's res/raw/catalog_pub.
 *
 * Run from the project folder: java stubs/CatalogServer.java target/stub
 * The folder holds tls.p12 (the certificate for the catalog host name) and apks/<package>.apk.
 * Two files there steer it for tests: payload.json is signed instead of the built catalog, and
 * while tamper exists the signature does not match the payload.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {
    static final char[] PASSWORD = "stubpass".toCharArray();
    /** Catalog id, section, package and description of each app served; name and version come from its manifest. */
    static final String[][] APPS = {
        {"assistant", "featured", "ru.borz.assistant", "Голосовой помощник для ГУ"},
        {"my_car", "featured", "local.camry80.cabinet", "Состояние автомобиля и настройки"},
        {"zx_store", "featured", "ru.tormetix.store", "Магазин приложений для ГУ"},
        {"extra:air.strelkahudfree", "apps", "air.strelkahudfree", "Спидометр и проекция скорости"},
        {"extra:limehd.ru.lite", "apps", "limehd.ru.lite", "Телеканалы онлайн"},
    };

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "target/stub");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(dir.resolve("tls.p12"))) { keys.load(input, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/store/catalog", exchange -> {
            try {
                send(exchange, 200, catalog(dir), 0);
            } catch (Exception error) {
                send(exchange, 500, error.toString().getBytes(StandardCharsets.UTF_8), 0);
            }
        });
        server.createContext("/v1/store/apps/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/v1/store/apps/".length());
            Path file = dir.resolve("apks").resolve(name);
            // Any name that is not letters, digits, underscores and dots ending in .apk, or that
            // has no file under apks, gets 404 with an empty body.
            if (!name.matches("[A-Za-z0-9_.]+\\.apk") || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0], 0);
            } else {
                send(exchange, 200, Files.readAllBytes(file), 60);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("Catalog server on https://127.0.0.1:443, files in " + dir.toAbsolutePath());
    }

    /** Sends the body with its length; with a pause, in twenty parts, so a download shows its progress. */
    static void send(HttpExchange exchange, int code, byte[] body, long pause) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            // With a pause, the body goes out in twentieths, 60 ms apart: a 1000-byte APK is
            // written as 20 parts of 50 bytes, and a body under 20 bytes goes one byte at a time.
            int part = pause == 0 ? body.length : Math.max(1, body.length / 20);
            for (int offset = 0; offset < body.length; offset += part) {
                output.write(body, offset, Math.min(part, body.length - offset));
                output.flush();
                if (pause > 0) Thread.sleep(pause);
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    static byte[] catalog(Path dir) throws Exception {
        byte[] payload = Files.exists(dir.resolve("payload.json"))
            ? Files.readAllBytes(dir.resolve("payload.json"))
            : payload(dir).getBytes(StandardCharsets.UTF_8);
        String pem = Files.readString(Path.of("stubs/catalog_key.pem"))
            .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        signer.update(payload);
        byte[] signature = signer.sign();
        if (Files.exists(dir.resolve("tamper"))) signature[0] ^= 1;
        Base64.Encoder base64 = Base64.getEncoder();
        return ("{\"payload\":\"" + base64.encodeToString(payload) + "\",\"signature\":\""
            + base64.encodeToString(signature) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static String payload(Path dir) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder apps = new StringBuilder();
        for (String[] app : APPS) {
            byte[] apk = Files.readAllBytes(dir.resolve("apks").resolve(app[2] + ".apk"));
            // The store's own entry takes its name and version from the app's manifest; the other
            // entries take them from stubs/apk/<package>.
            String manifest = Files.readString(app[2].equals("ru.tormetix.store")
                ? Path.of("src/main/AndroidManifest.xml") : Path.of("stubs/apk", app[2], "AndroidManifest.xml"));
            if (apps.length() > 0) apps.append(',');
            apps.append(String.format("{\"id\":%s,\"package\":%s,\"section\":%s,\"name\":%s,\"description\":%s,"
                    + "\"version\":%s,\"version_code\":%s,\"size\":%d,\"sha256\":\"%s\"}",
                quote(app[0]), quote(app[2]), quote(app[1]), quote(attribute(manifest, "label")), quote(app[3]),
                quote(attribute(manifest, "versionName")), attribute(manifest, "versionCode"), apk.length,
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))));
        }
        // The catalog is dated a minute back and stays valid for a week: at now = 1000 it says
        // issued 940 and expires 605800.
        return "{\"schema\":1,\"issued_at\":" + (now - 60) + ",\"expires_at\":" + (now + 7 * 86_400)
            + ",\"apps\":[" + apps + "]}";
    }

    static String attribute(String manifest, String name) {
        Matcher match = Pattern.compile("android:" + name + "=\"([^\"]*)\"").matcher(manifest);
        if (!match.find()) throw new IllegalStateException("No " + name + " in manifest");
        return match.group(1);
    }

    static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
