/*
 * Stand-in for the backend's events feed, for runs and tests on this machine:
 * GET /api/client/v1/evenements.php?depuis=N with "Authorization: Bearer TOKEN" (else 401) answers
 * {"evenements":[...]}, the events of EVENTS_FILE (one JSON object a line, read at each request)
 * whose id is above N, newest first.
 * Usage: java stubs/Backend.java PORT TOKEN EVENTS_FILE (PORT 0: a free one); prints the app's "api".
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Backend {

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] a) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/api/client/v1/evenements.php", x -> {
            byte[] body = new byte[0];
            if (("Bearer " + a[1]).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                long depuis = Long.parseLong(x.getRequestURI().getQuery().replaceAll("\\D", ""));
                body = Files.readAllLines(Path.of(a[2])).stream()
                        .filter(l -> id(l) > depuis)
                        .sorted(Comparator.comparingLong(l -> -id(l)))
                        .collect(Collectors.joining(",", "{\"evenements\":[", "]}"))
                        .getBytes(StandardCharsets.UTF_8);
            }
            x.sendResponseHeaders(body.length > 0 ? 200 : 401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/api/client/v1/evenements.php?depuis=");
    }

    private static long id(String event) {
        Matcher m = ID.matcher(event);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }
}
