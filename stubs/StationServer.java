// Stand-in for the station server, which can't be had here. Run with
//   java stubs/StationServer.java STATIONS.json [PORT]
// It answers POST /radio.php with the JSON station list read from STATIONS.json at each request,
// on PORT or else 18080, the port of R.string.station_server.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StationServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/radio.php", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get(args[0]));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + args[0] + " on http://localhost:" + port + "/radio.php");
    }
}
