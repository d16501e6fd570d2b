// Stand-in for the app's back-end server, which can't be had here: a small working replacement
// on 127.0.0.1. It answers the REST calls under api/connect/ from the plain data file data.json
// beside it (users, customers' robot trees, alarms, FAQs, settings, push schemes, terms), checks
// the credentials of every call, keeps what the app changes in memory, and serves the SignalR hub
// SyncHub (see the client stand-in in microsoft/aspnet/signalr/client/hubs/HubConnection.java):
// a status POSTed to robots/{id}/status is stored and pushed as statusUpdate to the signed-in
// users who own that robot.
// Start: mvn -q exec:java -Dexec.mainClass=backend.BackendServer [-Dport=8080]
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(System.getProperty("port", "8080")));
        System.out.println("Back end listening at " + server.url());
    }

    static class Data {
        String termsFileUrl;
        String terms;
        List<Customer> customers;
        List<User> users;
        List<Alarm> alarms;
        List<Map<String, String>> faq;
        List<Map<String, String>> errorReports = new ArrayList<>();
    }

    static class Customer {
        String id;
        String name;
        List<Node> nodes;
    }

    static class Node {
        String id;
        String parentId;
        String name;
        String model;
        String wemoId;
        String pictureUrl;
        String lastPing;
        int type;
        boolean online;
        double availability;
        JsonObject status;
    }

    static class User {
        String userId;
        String userName;
        String email;
        String password;
        String customerId;
        String userImageUrl;
        boolean hasAcceptedAppTerms;
        boolean pushActive;
        List<Setting> settings = new ArrayList<>();
        List<Scheme> schemes = new ArrayList<>();
    }

    static class Setting {
        String robotId;
        boolean viewInApp = true;
        int alarmPushSetting;
    }

    static class Scheme {
        String pushSchemeId;
        String name;
        boolean active;
    }

    static class Alarm {
        String id;
        String robotId;
        String title;
        int state;
        int type;
        String date;
        boolean active;
    }

    /** One open hub connection and the user it signed in as. */
    static class Connection {
        final OutputStream out;
        String userId;
        String deviceToken;

        Connection(OutputStream out) {
            this.out = out;
        }
    }

    /** An answer other than 200: 401 for wrong credentials, 500 with a message for bad input. */
    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer http;
    final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public BackendServer(int port) throws IOException {
        data = gson.fromJson(new InputStreamReader(BackendServer.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8), Data.class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/connect/", this::api);
        http.createContext("/signalr/connect", this::connect);
        http.createContext("/signalr/send", this::send);
        http.createContext("/robots/", this::postStatus);
        http.createContext("/" + data.termsFileUrl, exchange -> reply(exchange, 200, data.terms));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        for (Connection connection : connections.values()) {
            try {
                connection.out.close();
            } catch (IOException ignored) {
            }
        }
        http.stop(0);
    }

    /** The error reports received, oldest first. */
    public List<Map<String, String>> errorReports() {
        return data.errorReports;
    }

    /** The device token each open hub connection signed in with. */
    public List<String> deviceTokens() {
        List<String> tokens = new ArrayList<>();
        connections.values().forEach(c -> tokens.add(c.deviceToken));
        return tokens;
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> in = read(exchange);
        String name = exchange.getRequestURI().getPath().substring("/api/connect/".length());
        try {
            Object answer;
            synchronized (data) {
                answer = call(name, in);
            }
            reply(exchange, 200, gson.toJson(answer));
        } catch (Refused refused) {
            reply(exchange, refused.status, refused.status == 500
                    ? gson.toJson(Map.of("message", List.of(refused.getMessage()))) : "");
        } catch (RuntimeException e) {
            reply(exchange, 500, gson.toJson(Map.of("message", List.of(e.toString()))));
        }
    }

    private Object call(String name, Map<String, String> in) throws Refused {
        if (name.equals("loginapi")) {
            User user = data.users.stream().filter(u -> u.email.equalsIgnoreCase(in.getOrDefault("userName", ""))
                    && u.password.equals(in.get("password"))).findFirst().orElseThrow(() -> new Refused(401, ""));
            Map<String, Object> answer = success();
            answer.put("userId", user.userId);
            answer.put("userName", user.userName);
            answer.put("customerId", user.customerId);
            answer.put("customerName", customer(user).name);
            answer.put("userImageUrl", user.userImageUrl);
            answer.put("hasAcceptedAppTerms", user.hasAcceptedAppTerms);
            return answer;
        }
        User user = data.users.stream().filter(u -> u.userId.equalsIgnoreCase(in.getOrDefault("userId", ""))
                && u.password.equals(in.get("password"))).findFirst().orElseThrow(() -> new Refused(401, ""));
        Map<String, Object> answer = success();
        switch (name) {
            case "logoutapi":
                break;
            case "robotTreeEx":
                answer.put("robots", tree(user));
                break;
            case "activeAlarms":
                answer.put("alarms", data.alarms.stream().filter(a -> a.active && owns(user, a.robotId)).toArray());
                break;
            case "allAlarms":
                Node robot = robot(user, in.get("robotId"));
                answer.put("alarms", data.alarms.stream().filter(a -> a.robotId.equals(robot.id)).toArray());
                break;
            case "errorReport":
                robot(user, in.get("robotId"));
                if (in.getOrDefault("message", "").trim().isEmpty()) {
                    throw new Refused(500, "Write a message before sending the report");
                }
                Map<String, String> report = new LinkedHashMap<>();
                report.put("UserId", user.userId);
                report.put("RobotId", in.get("robotId"));
                report.put("Message", in.get("message"));
                data.errorReports.add(report);
                answer.put("errorReport", report);
                break;
            case "getUserRobotSettingsVer2":
                List<Setting> settings = new ArrayList<>();
                for (Node node : customer(user).nodes) {
                    if (node.type == 10) {
                        settings.add(setting(user, node.id));
                    }
                }
                answer.put("userImageUrl", user.userImageUrl);
                answer.put("settings", settings);
                answer.put("schemes", user.schemes);
                break;
            case "getFaq":
                answer.put("faq", data.faq);
                break;
            case "setViewInApp":
                setting(user, robot(user, in.get("robotId")).id).viewInApp = Boolean.parseBoolean(in.get("active"));
                break;
            case "setSendPushVer2":
                int push = Integer.parseInt(in.getOrDefault("alarmPushSetting", "-1"));
                if (!Arrays.asList(0, 10, 20, 30).contains(push)) {
                    throw new Refused(500, "Unknown push setting " + push);
                }
                setting(user, robot(user, in.get("robotId")).id).alarmPushSetting = push;
                break;
            case "setSendPushOnOffVer2":
                String schemeId = in.getOrDefault("schemeId", "");
                if (!schemeId.isEmpty() && user.schemes.stream().noneMatch(s -> s.pushSchemeId.equals(schemeId))) {
                    throw new Refused(500, "Unknown push scheme " + schemeId);
                }
                user.pushActive = Boolean.parseBoolean(in.get("active"));
                user.schemes.forEach(s -> s.active = s.pushSchemeId.equals(schemeId));
                break;
            case "getAppTermsVersionFile":
                answer.put("termsFileUrl", data.termsFileUrl);
                break;
            case "acceptTerms":
                user.hasAcceptedAppTerms = true;
                break;
            default:
                throw new Refused(500, "Unknown call " + name);
        }
        return answer;
    }

    /** The user's customer's tree, with each node's state, counters and viewInApp worked out. */
    private List<JsonObject> tree(User user) {
        List<Node> nodes = customer(user).nodes;
        List<JsonObject> robots = new ArrayList<>();
        for (Node node : nodes) {
            JsonObject out = gson.toJsonTree(node).getAsJsonObject();
            out.addProperty("status", node.status == null ? null : node.status.toString());
            if (node.type == 10) {
                out.addProperty("state", state(node));
                out.addProperty("viewInApp", setting(user, node.id).viewInApp);
            } else {
                int[] totals = new int[5];
                boolean viewInApp = false;
                for (Node robot : nodes) {
                    if (robot.type == 10 && under(nodes, robot, node.id)) {
                        totals[0]++;
                        int state = state(robot);
                        totals[state == 0 ? 4 : state / 10]++;
                        viewInApp |= setting(user, robot.id).viewInApp;
                    }
                }
                out.addProperty("totalRobots", totals[0]);
                out.addProperty("totalActive", totals[1]);
                out.addProperty("totalAlarm", totals[2]);
                out.addProperty("totalWarning", totals[3]);
                out.addProperty("totalIdle", totals[4]);
                out.addProperty("viewInApp", viewInApp);
            }
            robots.add(out);
        }
        return robots;
    }

    /** 10 running, 20 alarm, 30 stopped, 40 idle, 0 offline or no status. */
    private static int state(Node robot) {
        if (!robot.online || robot.status == null || !robot.status.has("OperatingStatus")) {
            return 0;
        }
        return new int[]{40, 10, 30, 20}[robot.status.get("OperatingStatus").getAsInt()];
    }

    private static boolean under(List<Node> nodes, Node node, String groupId) {
        String parent = node.parentId;
        while (parent != null && !parent.equals(groupId)) {
            String child = parent;
            parent = null;
            for (Node n : nodes) {
                if (n.id.equals(child)) {
                    parent = n.parentId;
                }
            }
        }
        return parent != null;
    }

    private Customer customer(User user) {
        return data.customers.stream().filter(c -> c.id.equals(user.customerId)).findFirst().get();
    }

    private boolean owns(User user, String robotId) {
        return customer(user).nodes.stream().anyMatch(n -> n.type == 10 && n.id.equalsIgnoreCase(robotId));
    }

    private Node robot(User user, String robotId) throws Refused {
        return customer(user).nodes.stream().filter(n -> n.type == 10 && n.id.equalsIgnoreCase(robotId))
                .findFirst().orElseThrow(() -> new Refused(500, "No robot " + robotId + " for this user"));
    }

    /** The user's setting for a robot, made with the defaults (shown, no push) on first use. */
    private static Setting setting(User user, String robotId) {
        for (Setting setting : user.settings) {
            if (setting.robotId.equalsIgnoreCase(robotId)) {
                return setting;
            }
        }
        Setting setting = new Setting();
        setting.robotId = robotId;
        user.settings.add(setting);
        return setting;
    }

    private static Map<String, Object> success() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        return answer;
    }

    private void connect(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        exchange.sendResponseHeaders(200, 0);
        Connection connection = new Connection(exchange.getResponseBody());
        connections.put(id, connection);
        synchronized (connection) {
            connection.out.write((id + "\n").getBytes(StandardCharsets.UTF_8));
            connection.out.flush();
        }
    }

    private void send(HttpExchange exchange) throws IOException {
        JsonObject message = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        Connection connection = connections.get(query(exchange).getOrDefault("connectionId", ""));
        if (connection == null || !message.get("M").getAsString().equals("SignInAndroid")) {
            reply(exchange, 404, "");
            return;
        }
        connection.userId = message.getAsJsonArray("A").get(0).getAsString();
        connection.deviceToken = message.getAsJsonArray("A").get(1).getAsString();
        reply(exchange, 200, "{}");
    }

    /** POST robots/{id}/status with a RobotStatus JSON body. */
    private void postStatus(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JsonObject status = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        List<String> owners = new ArrayList<>();
        Node robot = null;
        synchronized (data) {
            for (Customer customer : data.customers) {
                for (Node node : customer.nodes) {
                    if (node.type == 10 && node.id.equalsIgnoreCase(path[2])) {
                        robot = node;
                        node.status = status;
                        node.online = true;
                        node.lastPing = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                        data.users.stream().filter(u -> u.customerId.equals(customer.id)).forEach(u -> owners.add(u.userId));
                    }
                }
            }
        }
        if (robot == null || path.length != 4 || !path[3].equals("status")) {
            reply(exchange, 404, "");
            return;
        }
        Map<String, String> info = new HashMap<>();
        info.put("Id", robot.id);
        info.put("Status", status.toString());
        byte[] line = (gson.toJson(Map.of("H", "SyncHub", "M", "statusUpdate", "A", List.of(gson.toJson(info)))) + "\n")
                .getBytes(StandardCharsets.UTF_8);
        int pushed = 0;
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            Connection connection = entry.getValue();
            if (connection.userId != null && owners.stream().anyMatch(connection.userId::equalsIgnoreCase)) {
                try {
                    synchronized (connection) {
                        connection.out.write(line);
                        connection.out.flush();
                    }
                    pushed++;
                } catch (IOException gone) {
                    connections.remove(entry.getKey());
                }
            }
        }
        reply(exchange, 200, "{\"success\":true,\"pushed\":" + pushed + "}");
    }

    /** The JSON body's fields and the query's parameters, as strings. */
    private Map<String, String> read(HttpExchange exchange) throws IOException {
        Map<String, String> in = query(exchange);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            JsonObject json = gson.fromJson(body, JsonObject.class);
            json.entrySet().forEach(e -> in.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
        }
        return in;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> in = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                in.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return in;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
