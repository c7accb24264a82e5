/*
 * Downloads a signed app catalog from the store server, checks its RSA signature against a public
 * key stored as a raw resource, then validates the schema, the time window and each app record
 * before returning them as Entry objects. fetch verifies the network reply with the time check and
 * only then writes the raw bytes atomically to a cache file. saved re-verifies that cached copy
 * without the time check. Entry enforces that the three fixed ids map to their fixed packages, and
 * that all other apps follow an "extra:" naming rule. readLimited caps every read, and digest
 * yields lowercase SHA-256 hex comparable to Entry.sha256.
 */
package ru.tormetix.store;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class StoreCatalog {
    static final String BASE = "https://catalog-host.example";
    /**
     * IDS and PACKAGES are parallel arrays: an entry whose id sits at index i must carry the
     * package at the same index, e.g. "my_car" must come with the package at index 1.
     */
    static final String[] IDS = {"assistant", "my_car", "zx_store"};
    static final String[] PACKAGES = {"ru.borz.assistant", "local.camry80.cabinet", "ru.tormetix.store"};

    static boolean bundled(String packageName) {
        for (String value : PACKAGES) if (value.equals(packageName)) return true;
        return false;
    }

    /** A request to the store server, for the catalog and for the APKs. */
    static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed. A 3xx reply is not 200, so the caller fails on it.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Verification runs before the cache write, so a body that fails the signature, time or field
     * checks throws and never replaces the previously cached copy.
     */
    static ArrayList<Entry> fetch(Context context) throws Exception {
        HttpURLConnection connection = open("/v1/store/catalog");
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("Каталог недоступен: HTTP " + connection.getResponseCode());
            }
            byte[] body;
            try (InputStream input = connection.getInputStream()) {
                // The reply is capped at 64 KiB (65536 bytes), and a larger body throws from
                // readLimited.
                body = readLimited(input, 64 * 1024);
            }
            ArrayList<Entry> result = verify(context, body, true);
            AtomicFile stored = cache(context);
            // finishWrite commits the new file, while failWrite discards the partial write so the
            // previous cache survives before the error is rethrown.
            FileOutputStream output = stored.startWrite();
            try {
                output.write(body);
                stored.finishWrite(output);
            } catch (Exception error) {
                stored.failWrite(output);
                throw error;
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static AtomicFile cache(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "signed-catalog.json"));
    }

    static ArrayList<Entry> saved(Context context) throws Exception {
        try (InputStream input = cache(context).openRead()) {
            // validateTime is false, so an expired catalog still loads offline, but the signature
            // and per-entry checks still apply. A missing cache file makes openRead throw.
            return verify(context, readLimited(input, 64 * 1024), false);
        }
    }

    private static ArrayList<Entry> verify(Context context, byte[] body, boolean validateTime) throws Exception {
        JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // The envelope carries base64 "payload" and "signature", and the signature covers exactly
        // the decoded payload bytes, which are parsed only after it verifies.
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        if (payload.length > 32 * 1024) throw new SecurityException("Каталог слишком большой");
        byte[] keyBytes;
        try (InputStream key = context.getResources().openRawResource(R.raw.catalog_pub)) {
            keyBytes = readLimited(key, 4096);
        }
        // Strips the PEM armor and all whitespace, leaving the base64 of the X.509 public key
        // bytes.
        String pem = new String(keyBytes, StandardCharsets.US_ASCII)
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("Подпись каталога неверна");
        JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (object.getInt("schema") != 1) throw new SecurityException("Неподдерживаемый формат каталога");
        long now = System.currentTimeMillis() / 1000;
        long issued = object.getLong("issued_at");
        long expires = object.getLong("expires_at");
        // Times are Unix seconds, and the window runs from one day (86400 s) before issued_at
        // through expires_at inclusive. With issued_at = 1000000, now = 913600 is the earliest
        // accepted value and 913599 is rejected.
        if (validateTime && (now < issued - 86_400 || now > expires)) {
            throw new SecurityException("Срок каталога истёк или время ГУ неверно");
        }
        JSONArray apps = object.getJSONArray("apps");
        // At most IDS.length + 40 = 43 apps are accepted.
        if (apps.length() > IDS.length + 40) throw new SecurityException("Каталог содержит слишком много приложений");
        ArrayList<Entry> result = new ArrayList<>();
        for (int index = 0; index < apps.length(); index++) {
            // Every entry takes the catalog-wide issued and expires values, not per-app ones.
            Entry entry = new Entry(apps.getJSONObject(index), issued, expires);
            for (Entry previous : result) {
                // A repeated id or a repeated package is rejected even when the other field
                // differs.
                if (previous.id.equals(entry.id) || previous.packageName.equals(entry.packageName)) {
                    throw new SecurityException("Повтор приложения");
                }
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * Order-sensitive. packageName, section and the validity window are not compared, so two
     * catalogs that differ only in timestamps count as the same.
     */
    static boolean same(ArrayList<Entry> left, ArrayList<Entry> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            Entry first = left.get(index);
            Entry second = right.get(index);
            if (!first.id.equals(second.id) || !first.name.equals(second.name)
                || !first.description.equals(second.description)
                || !first.version.equals(second.version) || first.versionCode != second.versionCode
                || first.size != second.size || !first.sha256.equals(second.sha256)) {
                return false;
            }
        }
        return true;
    }

    static byte[] readLimited(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check happens before each write, so the total never exceeds limit. A stream of
            // exactly limit bytes passes, while limit + 1 bytes throws.
            if (output.size() + read > limit) throw new SecurityException("Ответ слишком большой");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints "ff".
        // Locale.ROOT keeps the digits ASCII.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the same form
     * Entry demands of sha256, so the two compare with equals.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * One validated app record. All fields are final except the validity window, which renew can
     * move.
     */
    static final class Entry {
        final String id;
        final String packageName;
        final String section;
        final String name;
        final String description;
        final String version;
        final int versionCode;
        final long size;
        final String sha256;
        private long issued;
        private long expires;

        Entry(JSONObject object, long issued, long expires) throws Exception {
            this.issued = issued;
            this.expires = expires;
            id = object.getString("id");
            int index = -1;
            // Ends with index = -1 when id is not one of IDS.
            for (int candidate = 0; candidate < IDS.length; candidate++) {
                if (IDS[candidate].equals(id)) index = candidate;
            }
            packageName = object.getString("package");
            section = object.getString("section");
            // Known ids must be in section "featured" with their paired package. Any other id must
            // be in section "apps", equal "extra:" + package, and use a package of at least two
            // dot-separated segments that each start with a letter or underscore. For example,
            // package "com.example" needs id "extra:com.example", and "com" alone fails the
            // pattern.
            if (index >= 0) {
                if (!"featured".equals(section) || !PACKAGES[index].equals(packageName)) {
                    throw new SecurityException("Пакет каталога не совпадает");
                }
            } else if (!"apps".equals(section) || !id.equals("extra:" + packageName)
                || !packageName.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")) {
                throw new SecurityException("Неизвестное приложение в каталоге");
            }
            name = object.getString("name");
            // Description is optional and defaults to empty.
            description = object.optString("description", "");
            version = object.getString("version");
            versionCode = object.getInt("version_code");
            size = object.getLong("size");
            sha256 = object.getString("sha256");
            // Limits: name 1 to 80 chars, description up to 500, version up to 100, versionCode at
            // least 1, size from 1024 bytes to 350 MiB (367001600), and sha256 exactly 64
            // lowercase hex chars.
            if (name.length() < 1 || name.length() > 80 || description.length() > 500
                || version.length() > 100 || versionCode < 1
                || size < 1024 || size > 350L * 1024 * 1024
                || !sha256.matches("[a-f0-9]{64}")) {
                throw new SecurityException("Некорректный размер или SHA256");
            }
        }

        /**
         * Same window as the time check in verify, evaluated against the current clock. This lets
         * an entry loaded from the cache without a time check be tested later.
         */
        boolean current() {
            long now = System.currentTimeMillis() / 1000;
            return now >= issued - 86_400 && now <= expires;
        }

        /**
         * Takes only the validity window from a newer entry and keeps this entry's other fields.
         */
        void renew(Entry latest) {
            issued = latest.issued;
            expires = latest.expires;
        }
    }
}
