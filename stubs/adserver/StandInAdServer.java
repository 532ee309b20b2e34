// Stand-in for the ad server, which can't be had here: it listens for HTTPS on 127.0.0.1:443, where the hosts file
// beside it (the JVM's jdk.net.hosts.file) points the ad servers' host names, with the key in the JVM's trust store
// (javax.net.ssl.trustStore, which the build makes), and answers what Ad and AppSpot ask for,
// with the replies that whoever starts it gives it. It prints the form parameters that it gets.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInAdServer {
  private static final String APPSPOT = "/android/ad/appspot/";

  private final HttpServer server;
  private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
  private final Set<String> redirectIds = ConcurrentHashMap.newKeySet();
  private final AtomicInteger nextId = new AtomicInteger(1);

  /**
   * @param reply what ad_top.pl answers: a line naming the networks to try, then any HTML
   * @param clickUrl what redirect.pl answers for a redirect id that appspot.pl gave out
   */
  public static StandInAdServer start(String reply, String clickUrl) throws IOException {
    return new StandInAdServer(reply, clickUrl);
  }

  private StandInAdServer(String reply, String clickUrl) throws IOException {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    this.server = server;
    server.createContext("/android/ad/talking/ad_top.pl", exchange -> {
      form(exchange);
      send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
    });
    server.createContext(APPSPOT + "appspot.pl", exchange -> {
      form(exchange);
      String id = "spot" + nextId.getAndIncrement();
      redirectIds.add(id);
      exchange.getResponseHeaders().set("Location", APPSPOT + "image/" + id);
      send(exchange, 303, new byte[0]);
    });
    server.createContext(APPSPOT + "image/", exchange ->
        send(exchange, 200, Files.readAllBytes(Paths.get("stubs", "appspot.png"))));
    server.createContext(APPSPOT + "redirect.pl", exchange -> {
      String id = form(exchange).get("redirect_id");
      if (id != null && redirectIds.contains(id)) {
        send(exchange, 200, clickUrl.getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 404, new byte[0]);
      }
    });
    server.start();
  }

  private static SSLContext tls() throws IOException {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, password);
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      return tls;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** The form parameters of the last request to this path. */
  public Map<String, String> received(String path) {
    return received.get(path);
  }

  public void stop() {
    server.stop(0);
  }

  private Map<String, String> form(HttpExchange exchange) throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int separator = pair.indexOf('=');
      if (separator > 0) {
        params.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
      }
    }
    String path = exchange.getRequestURI().getPath();
    System.out.println("[StandInAdServer] " + path + " " + params);
    received.put(path, params);
    return params;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
