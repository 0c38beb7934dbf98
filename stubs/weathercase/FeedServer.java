/*
 * Stand-in for the forecast feed at www.weathercase.net, which can't be reached here: a plain HTTP
 * server on this machine. The app keeps its own URL and reaches this server through the JVM's proxy
 * setting (http.proxyHost, http.proxyPort), which start() points at it. It answers
 * /includes/cityxml.php?cityid=N with the file cityxml/N.xml beside this one, and an id it has no
 * file for with a short error text, as the feed's failed reply.
 */
package weathercase;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {

  static final Path CITIES = Paths.get("stubs", "weathercase", "cityxml");

  /* Starts the server on a free port of this machine and points the JVM's HTTP proxy at it. */
  public static HttpServer start() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/includes/cityxml.php", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      String id = query != null && query.matches("cityid=[0-9]+") ? query.substring(7) : "";
      Path file = CITIES.resolve(id + ".xml");
      byte[] body = !id.isEmpty() && Files.isRegularFile(file)
          ? Files.readAllBytes(file) : "Error: no such city".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.setProperty("http.proxyHost", server.getAddress().getHostString());
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    return server;
  }
}
