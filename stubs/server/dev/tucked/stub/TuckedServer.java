/*
 * A stand-in for the app's server (the one SharedApi talks to), for tests and the start. A plain HTTP server on the
 * loopback address, on the JDK alone, that keeps accounts (given when it starts), sessions, totes, photos, storage
 * locations and printer diagnostics in memory. Its recognition is a plain stand-in: no candidates and one note.
 *
 * Run: java stubs/server/dev/tucked/stub/TuckedServer.java --port 8787 --user EMAIL:PASSWORD [--user ...]
 *
 * Protocol: JSON bodies; a refusal answers {"error": message}; every call but POST /session wants
 * "Authorization: Bearer TOKEN".
 *   POST   /session               {email, password} -> {token, email}
 *   DELETE /session
 *   POST   /password              {current, next}
 *   GET    /totes                 -> {totes: [...]}
 *   PUT    /totes/ID              tote -> the stored tote (revision raised by one)
 *   DELETE /totes/ID
 *   PUT    /photos/NAME           the photo's bytes
 *   GET    /photos/NAME           -> the photo's bytes (404 when absent)
 *   GET    /locations             -> {locations: [...]}
 *   PUT    /locations/ID          location -> the stored location (revision raised by one)
 *   DELETE /locations/ID          (409 while a tote uses it)
 *   POST   /printer-diagnostics   report {id, ...}, kept by its id
 *   POST   /recognize             {mode, photos: [base64, ...]} -> {candidates: [], notes: [...]}
 */
package dev.tucked.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TuckedServer {
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> totes = new HashMap<>();
    private final Map<String, Map<String, byte[]>> photos = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> locations = new HashMap<>();
    private final Map<String, Map<String, String>> diagnostics = new HashMap<>();

    private TuckedServer(int port, Map<String, String> users) throws IOException {
        passwords.putAll(users);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static TuckedServer start(int port, Map<String, String> users) {
        try {
            TuckedServer stub = new TuckedServer(port, users);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't listen on port " + port + ": " + e.getMessage(), e);
        }
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The printer diagnostics kept for this account, as JSON texts. */
    public synchronized List<String> diagnostics(String email) {
        return new ArrayList<>(diagnostics.getOrDefault(email, Map.of()).values());
    }

    public static void main(String[] args) {
        int port = 8787;
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--user") && args[i + 1].contains(":")) {
                String[] user = args[i + 1].split(":", 2);
                users.put(user[0], user[1]);
            } else {
                throw new IllegalArgumentException("Usage: --port PORT --user EMAIL:PASSWORD [--user ...]");
            }
        }
        System.out.println("Tucked stand-in server on " + start(port, users).url() + " for " + users.keySet());
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            Object result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), token, body);
            }
            if (result == null) {
                status = 204;
                answer = null;
            } else if (result instanceof byte[]) {
                type = "application/octet-stream";
                answer = (byte[]) result;
            } else {
                answer = write(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = write(Map.of("error", refusal.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException failure) {
            status = 400;
            answer = write(Map.of("error", "Bad request: " + String.valueOf(failure.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Object route(String method, String path, String authorization, byte[] body) {
        String[] parts = path.replaceFirst("^/", "").split("/", 2);
        String call = method + " " + parts[0];
        String key = parts.length > 1 ? parts[1] : null;
        if (call.equals("POST session")) {
            Map<String, Object> login = (Map<String, Object>) parse(body);
            String email = String.valueOf(login.get("email")).trim();
            if (!String.valueOf(login.get("password")).equals(passwords.get(email))) {
                throw new Refusal(401, "Wrong email or password.");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, email);
            return Map.of("token", token, "email", email);
        }
        String bearer = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String email = sessions.get(bearer);
        if (email == null) throw new Refusal(401, "Your session has ended. Sign in again.");
        Map<String, Map<String, Object>> ownTotes = totes.computeIfAbsent(email, e -> new LinkedHashMap<>());
        Map<String, Map<String, Object>> ownLocations = locations.computeIfAbsent(email, e -> new LinkedHashMap<>());
        Map<String, byte[]> ownPhotos = photos.computeIfAbsent(email, e -> new HashMap<>());
        switch (call) {
            case "DELETE session":
                sessions.remove(bearer);
                return null;
            case "POST password": {
                Map<String, Object> change = (Map<String, Object>) parse(body);
                if (!String.valueOf(change.get("current")).equals(passwords.get(email))) {
                    throw new Refusal(403, "Your current password is wrong.");
                }
                passwords.put(email, String.valueOf(change.get("next")));
                return null;
            }
            case "GET totes":
                return Map.of("totes", new ArrayList<>(ownTotes.values()));
            case "PUT totes":
                return store(ownTotes, key, (Map<String, Object>) parse(body));
            case "DELETE totes":
                ownTotes.remove(key);
                return null;
            case "PUT photos":
                ownPhotos.put(key, body);
                return null;
            case "GET photos":
                if (!ownPhotos.containsKey(key)) throw new Refusal(404, "No photo named " + key + ".");
                return ownPhotos.get(key);
            case "GET locations":
                return Map.of("locations", new ArrayList<>(ownLocations.values()));
            case "PUT locations":
                return store(ownLocations, key, (Map<String, Object>) parse(body));
            case "DELETE locations":
                for (Map<String, Object> tote : ownTotes.values()) {
                    if (key.equals(tote.get("locationId"))) {
                        throw new Refusal(409, "This location still holds totes. Move them first.");
                    }
                }
                ownLocations.remove(key);
                return null;
            case "POST printer-diagnostics": {
                Map<String, Object> report = (Map<String, Object>) parse(body);
                diagnostics.computeIfAbsent(email, e -> new LinkedHashMap<>())
                    .put(String.valueOf(report.get("id")), write(report));
                return null;
            }
            case "POST recognize": {
                Map<String, Object> request = (Map<String, Object>) parse(body);
                List<Object> images = (List<Object>) request.get("photos");
                long bytes = 0;
                for (Object image : images) bytes += Base64.getDecoder().decode((String) image).length;
                return Map.of(
                    "candidates", List.of(),
                    "notes", List.of("Name matching isn't available on this server (" + images.size()
                        + " photos, " + bytes + " bytes, " + request.get("mode") + "). Text and categories are still shown.")
                );
            }
            default:
                throw new Refusal(404, "Unknown call: " + method + " " + path);
        }
    }

    /** Stores the value under the path's id with its revision raised by one, and returns it. */
    private static Map<String, Object> store(Map<String, Map<String, Object>> values, String id, Map<String, Object> value) {
        if (id == null || id.isEmpty()) throw new Refusal(400, "Missing id.");
        Map<String, Object> old = values.get(id);
        long revision = old == null ? 0 : ((Number) old.getOrDefault("revision", 0)).longValue();
        value.put("id", id);
        value.put("revision", revision + 1);
        values.put(id, value);
        return value;
    }

    // A small JSON reader and writer (objects, arrays, strings, numbers, booleans, null).

    private static Object parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        int[] at = {0};
        Object value = read(text, at);
        skip(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("trailing text in JSON");
        return value;
    }

    private static void skip(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) at[0]++;
    }

    private static boolean take(String text, int[] at, char c) {
        skip(text, at);
        if (at[0] < text.length() && text.charAt(at[0]) == c) {
            at[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String text, int[] at, char c) {
        if (!take(text, at, c)) throw new IllegalArgumentException("expected '" + c + "' at " + at[0]);
    }

    private static Object read(String text, int[] at) {
        skip(text, at);
        if (at[0] >= text.length()) throw new IllegalArgumentException("unexpected end of JSON");
        char c = text.charAt(at[0]);
        if (c == '{') {
            at[0]++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (take(text, at, '}')) return map;
            do {
                skip(text, at);
                String name = (String) read(text, at);
                expect(text, at, ':');
                map.put(name, read(text, at));
            } while (take(text, at, ','));
            expect(text, at, '}');
            return map;
        }
        if (c == '[') {
            at[0]++;
            List<Object> list = new ArrayList<>();
            if (take(text, at, ']')) return list;
            do list.add(read(text, at)); while (take(text, at, ','));
            expect(text, at, ']');
            return list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (at[0]++; text.charAt(at[0]) != '"'; at[0]++) {
                char next = text.charAt(at[0]);
                if (next != '\\') {
                    out.append(next);
                    continue;
                }
                char escaped = text.charAt(++at[0]);
                switch (escaped) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16));
                        at[0] += 4;
                        break;
                    default: out.append(escaped);
                }
            }
            at[0]++;
            return out.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < text.length() && "+-0123456789.eE".indexOf(text.charAt(at[0])) >= 0) at[0]++;
        String number = text.substring(start, at[0]);
        if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' in JSON");
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                write(item, out);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }
}
