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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class HttpServices {
    private final ImServer im;
    private final int imPort;
    private final History history;
    /** Uploaded files by id: {file name, content}. */
    private final List<Object[]> files = new CopyOnWriteArrayList<Object[]>();

    HttpServices(ImServer im, int imPort) {
        this.im = im;
        this.imPort = imPort;
        this.history = new History(im);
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
        adapter.createContext("/pafs/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 200, upload(exchange));
                } else {
                    download(exchange);
                }
            }
        });
        adapter.createContext("/hms/manage/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String kind = exchange.getRequestURI().getPath().substring("/hms/manage/".length());
                answer(exchange, 200, history.select(kind, request));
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

    /**
     * Keeps the file part of a multipart upload and answers its links; every link serves the file.
     */
    private String upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int nameAt = part.indexOf("filename=\"");
            int contentAt = part.indexOf("\r\n\r\n");
            if (nameAt == -1 || contentAt == -1) {
                continue;
            }
            String name = part.substring(nameAt + 10, part.indexOf('"', nameAt + 10));
            byte[] content = part.substring(contentAt + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            files.add(new Object[] {name, content});
            String base = "http://127.0.0.1/pafs/files/" + (files.size() - 1) + "/";
            return "{\"original_link\":\"" + base + "original/" + name + "\",\"middle_link\":\"" + base + "middle/" + name
                    + "\",\"small_link\":\"" + base + "small/" + name + "\"}";
        }
        return "{}";
    }

    /** /pafs/files/<id>/<size>/<name>: the uploaded file, whatever size is asked for. */
    private void download(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            Object[] file = files.get(Integer.parseInt(path[3]));
            if (!file[0].equals(path[path.length - 1])) {
                throw new IndexOutOfBoundsException();
            }
            answer(exchange, 200, (byte[]) file[1], "application/octet-stream");
        } catch (RuntimeException e) {
            answer(exchange, 404, "{}");
        }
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
