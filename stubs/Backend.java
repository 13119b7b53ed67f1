/*
 * Stand-in for the backend's events feed. java stubs/Backend.java PORT(0: any) TOKEN EVENTS_FILE
 * prints the app's "api", then answers GET /api/client/v1/evenements.php?depuis=N, if sent
 * "Authorization: Bearer TOKEN" (else 401), with the events of EVENTS_FILE (a JSON object a line,
 * read at each request) above id N, newest first.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
                        .sorted((l, r) -> Long.compare(id(r), id(l)))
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
