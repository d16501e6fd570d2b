// Stand-in for the ASP.NET SignalR Java client, which no registry serves: only the members
// SignalRService calls, talking to the hub of the back-end replacement in stubs/backend.
// Its own small protocol: GET signalr/connect (HTTP/1.0, so the answer runs until the socket
// closes) is one long-lived streamed answer whose first line is the connection id and each further line a pushed message {"H": hub, "M": event, "A": [args]};
// each invocation is a POST of the same shape to signalr/send?connectionId=.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.SignalRFuture;

/**
 * Opens the hub stream on a background thread, completes the start future once the connection id
 * line arrives, then hands each pushed line to the proxy registered under its lower-cased hub name
 * until the socket closes, after which stop() runs and the closed handler fires. Each send() posts
 * on its own thread and embeds the current connectionId, so invocations belong after the start
 * future completes. Closing the socket through stop() ends the read loop, and the stopped flag
 * then keeps errors from reaching the callback.
 */
public class HubConnection {
    private final String url;
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<>();
    private ErrorCallback errorCallback;
    private Runnable onConnected;
    private Runnable onClosed;
    private volatile Socket stream;
    private volatile String connectionId;
    private volatile boolean stopped = false;

    public HubConnection(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName);
        proxies.put(hubName.toLowerCase(), proxy);
        return proxy;
    }

    public void error(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void connected(Runnable handler) {
        onConnected = handler;
    }

    public void closed(Runnable handler) {
        onClosed = handler;
    }

    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL connect = new URL(url + "signalr/connect");
                    stream = new Socket(connect.getHost(), connect.getPort() < 0 ? connect.getDefaultPort() : connect.getPort());
                    stream.getOutputStream().write(("GET " + connect.getPath() + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8));
                    String status = reader.readLine();
                    if (status == null || !status.contains(" 200")) {
                        throw new IllegalStateException("The hub answered " + status);
                    }
                    while (!reader.readLine().isEmpty()) {
                        // headers
                    }
                    connectionId = reader.readLine();
                    if (connectionId == null || stopped) {
                        throw new IllegalStateException("The hub closed the connection");
                    }
                    future.setResult(null);
                    if (onConnected != null) {
                        onConnected.run();
                    }
                    String line;
                    while ((line = reader.readLine()) != null) {
                        JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                        HubProxy proxy = proxies.get(message.get("H").getAsString().toLowerCase());
                        if (proxy != null) {
                            proxy.dispatch(message.get("M").getAsString(), message.getAsJsonArray("A"));
                        }
                    }
                } catch (Exception e) {
                    reportError(e);
                } finally {
                    stop();
                    if (onClosed != null) {
                        onClosed.run();
                    }
                }
            }
        }, "SignalR hub connection").start();
        return future;
    }

    public void stop() {
        stopped = true;
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
    }

    SignalRFuture<Void> send(String hubName, String method, Object[] args) {
        final SignalRFuture<Void> future = new SignalRFuture<>();
        Map<String, Object> message = new HashMap<>();
        message.put("H", hubName);
        message.put("M", method);
        message.put("A", args);
        final byte[] body = new Gson().toJson(message).getBytes(StandardCharsets.UTF_8);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection post = (HttpURLConnection) new URL(
                            url + "signalr/send?connectionId=" + connectionId).openConnection();
                    post.setRequestMethod("POST");
                    post.setDoOutput(true);
                    post.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = post.getOutputStream()) {
                        out.write(body);
                    }
                    if (post.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("The hub refused " + method + ": HTTP " + post.getResponseCode());
                    }
                    future.setResult(null);
                } catch (Exception e) {
                    reportError(e);
                }
            }
        }, "SignalR invoke").start();
        return future;
    }

    private void reportError(Throwable error) {
        if (!stopped && errorCallback != null) {
            errorCallback.onError(error);
        }
    }
}
