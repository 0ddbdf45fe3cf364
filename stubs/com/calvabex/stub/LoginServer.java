/*
 * Stand-in for the publisher's login server, which can't be had here: an HTTPS server on
 * 127.0.0.1 that checks credential logins (form POST) and piano token refreshes (JSON POST)
 * against a users file and answers in the login server's format. Users file: a JSON array of
 * {"username", "password", "refresh_token", "products": [{"product_code", "expire_date"}]}.
 */
package com.calvabex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginServer {
    private final HttpsServer mServer;
    private final JSONArray mUsers;

    /** Serves /login and /refresh on 127.0.0.1:port with the key of a PKCS12 key store. */
    public LoginServer(File usersFile, File keyStore, char[] password, int port) throws Exception {
        mUsers = new JSONArray(new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/login", this::login);
        mServer.createContext("/refresh", this::refresh);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Form POST with username and password: the user's products, or 401 for a wrong login. */
    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject user = find("username", form.get("username"));
        if (user == null || !user.optString("password").equals(form.get("password"))) {
            reply(exchange, 401, "{}");
            return;
        }
        reply(exchange, 200, "{\"result\":\"1\",\"response\":" + user.optJSONArray("products") + "}");
    }

    /** JSON POST with a refresh token: new tokens and the user's products, result 0 if unknown. */
    private void refresh(HttpExchange exchange) throws IOException {
        try {
            JSONObject user = find("refresh_token", new JSONObject(body(exchange)).optString("refresh_token"));
            JSONObject answer = new JSONObject().put("result", user == null ? 0 : 1)
                    .put("access_token", UUID.randomUUID().toString());
            if (user != null) {
                user.put("refresh_token", UUID.randomUUID().toString());
                answer.put("refresh_token", user.getString("refresh_token")).put("response", user.getJSONArray("products"));
            }
            reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private synchronized JSONObject find(String key, String value) {
        for (int i = 0; i < mUsers.length(); i++) {
            JSONObject user = mUsers.optJSONObject(i);
            if (user != null && value != null && value.equals(user.optString(key))) {
                return user;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
