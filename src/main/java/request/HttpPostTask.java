/*
 * Each execute call builds the form on the caller's thread and then starts its own thread. On that
 * thread, post URL-encodes the form, opens the connection and pins it to a certificate through
 * trusting when the property is set, writes the body, and reads the reply with read. It then picks
 * which callback method to call. The callback therefore runs on that background thread, not on the
 * caller's thread.
 */
package request;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CommonCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Posts form parameters to a push server URL on a background thread. A 200 reply whose JSON has
 * "success": true reaches callback.onSuccess with the reply text; anything else reaches onFailed
 * (the reply's "code" and "message", else the HTTP status, else "NetworkError").
 *
 * The server certificate is checked against the platform's trusted certificates, or, when the
 * setting "lsy.push.cert" (system property) names a certificate file, against that one
 * certificate only.
 */
public final class HttpPostTask {

    public static final String CERT_PROPERTY = "lsy.push.cert";

    public final Context context;
    public final String url;
    public final CommonCallback callback;

    public HttpPostTask(Context context, String url, CommonCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    /**
     * The maps are merged in order into one form.
     */
    public void execute(Map... params) {
        // A LinkedHashMap keeps the body in insertion order, and a later map overwrites an earlier
        // key's value while keeping its first position, e.g. {a=1} then {a=2, b=3} sends
        // "a=2&b=3".
        final Map<Object, Object> form = new LinkedHashMap<>();
        for (Map map : params) {
            form.putAll(map);
        }
        new Thread(() -> post(form), "HttpPostTask").start();
    }

    private void post(Map<Object, Object> form) {
        // If an exception is thrown before a response arrives, status stays 0 and reply stays
        // null, and only error is used below.
        int status = 0;
        String reply = null;
        String error = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<Object, Object> entry : form.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // String.valueOf turns a null key or value into the text "null", and URLEncoder
                // turns a space into "+", e.g. "a b" is sent as "a+b".
                body.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String certPath = System.getProperty(CERT_PROPERTY);
            // The pinned socket factory applies only to https URLs, so the property has no effect
            // on plain http. It must be set before getOutputStream, which opens the connection.
            if (certPath != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(trusting(certPath).getSocketFactory());
            }
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; reply
            // is then empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply = in == null ? "" : read(in);
            connection.disconnect();
        } catch (Exception e) {
            error = e.toString();
        }
        // With no callback the request is still sent, but its outcome is dropped.
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onFailed("NetworkError", error);
            return;
        }
        JSONObject json = null;
        try {
            json = JSON.parseObject(reply);
        } catch (Exception e) {
            // not JSON: reported below with the HTTP status
        }
        // For example, status 200 with {"success":false,"code":"E1","message":"m"} gives
        // onFailed("E1", "m"), and status 500 with the plain text "oops" gives onFailed("HTTP
        // 500", "oops").
        if (status == 200 && json != null && json.getBooleanValue("success")) {
            callback.onSuccess(reply);
        } else if (json != null && json.getString("code") != null) {
            callback.onFailed(json.getString("code"), json.getString("message"));
        } else {
            callback.onFailed("HTTP " + status, reply);
        }
    }

    /**
     * The certificate in the file becomes the only trust anchor, so the platform's default trusted
     * certificates are not consulted for this connection.
     */
    private static SSLContext trusting(String certPath) throws Exception {
        Certificate certificate;
        try (InputStream in = new FileInputStream(certPath)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, and it has to come before setCertificateEntry,
        // which cannot be used on a store that was never loaded.
        store.load(null, null);
        store.setCertificateEntry("push-server", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null key managers means no client certificate is offered.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * The reply is read in 4096-byte chunks and decoded only once at the end, so a UTF-8 character
     * split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
