/*
 * Stand-in for the SDK's HTTP servers, for its tests and example: the adapter (IM port and service
 * hosts), the file server (pafs), the history server (hms) on one port, and the open service
 * (forgot password) on another.
 */
package com.selrilin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class HttpServices {
    private final ImServer im;
    private final int imPort;

    HttpServices(ImServer im, int imPort) {
        this.im = im;
        this.imPort = imPort;
    }

    void start(int adapterPort, int openServicePort) throws IOException {
        HttpServer adapter = HttpServer.create(new InetSocketAddress("127.0.0.1", adapterPort), 50);
        adapter.createContext("/imadapter/client/ofport", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "{\"port\":" + imPort + "}");
            }
        });
        adapter.createContext("/imadapter/client/params", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "{\"cmcc-im-service-mrs\":\"127.0.0.1\",\"cmcc-im-service-hms\":\"127.0.0.1\","
                        + "\"cmcc-im-service-pafs\":\"127.0.0.1\"}");
            }
        });
        adapter.start();
        HttpServer openService = HttpServer.create(new InetSocketAddress("127.0.0.1", openServicePort), 50);
        openService.createContext("/plugins/openservice/userv2", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, forgotPassword(query(exchange)));
            }
        });
        openService.start();
    }

    /** Sends the password to the account's phone. */
    private String forgotPassword(Map<String, String> query) {
        String username = query.get("username");
        String appKey = query.get("appkey");
        if (username == null || username.isEmpty()) {
            return "{\"msg\":\"failed\",\"errcode\":\"20001\"}";
        }
        boolean appKeyKnown = false;
        for (String node : im.accounts.keySet()) {
            appKeyKnown |= ImServer.appKeyOf(node).equals(appKey);
        }
        if (!appKeyKnown) {
            return "{\"msg\":\"failed\",\"errcode\":\"10004\"}";
        }
        ImServer.Account account = im.accounts.get(username.toLowerCase() + "_" + appKey);
        if (account == null) {
            return "{\"msg\":\"failed\",\"errcode\":\"20008\"}";
        }
        if (account.phone == null) {
            return "{\"msg\":\"failed\",\"errcode\":\"20012\"}";
        }
        im.sms(account.phone, account.password);
        return "{\"msg\":\"success\"}";
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void answer(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
