// Stand-in for the call room service that RoomServiceApi.IRoomService calls: a small HTTP server on loopback
// keeping rooms in memory. The calling user comes in the headers X-User-Id and X-User-Name (URL-encoded).
package roomservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RoomServiceServer {
    static class Participant {
        String userId;
        String userName;
        String uid;
        boolean silent;
        boolean cameraOpen;
    }

    static class Room {
        String roomId;
        List<Participant> participantsList = new ArrayList<>();
        String speakerUserId;
        transient boolean ended;
    }

    private final Gson gson = new Gson();
    private final Map<String, Room> rooms = new HashMap<>();
    private int nextUid = 1001;
    private HttpServer server;

    public static RoomServiceServer start() {
        final RoomServiceServer service = new RoomServiceServer();
        try {
            service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        service.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.answer(exchange);
            }
        });
        service.server.start();
        return service;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Room room = rooms.get(query.get("roomId"));
        String userId = query.get("userId");
        Participant participant = room == null ? null : find(room, userId);
        if (path.equals("/v1/init")) {
            room = new Room();
            room.roomId = UUID.randomUUID().toString();
            addUser(room, exchange.getRequestHeaders().getFirst("X-User-Id"),
                    URLDecoder.decode(exchange.getRequestHeaders().getFirst("X-User-Name"), "UTF-8"));
            addUsers(room, body);
            rooms.put(room.roomId, room);
        } else if (room == null || room.ended) {
            send(exchange, 456, "room not found or ended", null);
            return;
        } else if (path.equals("/v1/member/invite")) {
            addUsers(room, body);
        } else if (path.equals("/v1/member/focus")) {
            room.speakerUserId = userId == null || userId.isEmpty() ? null : userId;
        } else if (path.equals("/v1/member/silent/set") || path.equals("/v1/member/camera")
                || path.equals("/v1/member/remove")) {
            if (participant == null) {
                send(exchange, 457, "user not in room", null);
                return;
            }
            if (path.endsWith("silent/set")) {
                participant.silent = Boolean.parseBoolean(query.get("isSilent"));
            } else if (path.endsWith("camera")) {
                participant.cameraOpen = Boolean.parseBoolean(query.get("openCamera"));
            } else {
                room.participantsList.remove(participant);
                if (userId.equals(room.speakerUserId))
                    room.speakerUserId = null;
            }
        } else if (path.equals("/v1/end")) {
            room.ended = true;
        } else if (!path.equals("/v1/member/list")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, "ok", room);
    }

    private void addUsers(Room room, String body) {
        for (Participant user : gson.fromJson(body, Participant[].class))
            addUser(room, user.userId, user.userName);
    }

    private void addUser(Room room, String userId, String userName) {
        if (find(room, userId) != null)
            return;
        Participant participant = new Participant();
        participant.userId = userId;
        participant.userName = userName;
        participant.uid = String.valueOf(nextUid++);
        room.participantsList.add(participant);
    }

    private Participant find(Room room, String userId) {
        for (Participant participant : room.participantsList) {
            if (participant.userId.equals(userId))
                return participant;
        }
        return null;
    }

    private Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private void send(HttpExchange exchange, int code, String message, Room room) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        if (room != null)
            result.add("data", gson.toJsonTree(room));
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
