// Stand-in for the remote-support server, which commands other machines and is not rebuilt here.
// It serves, on 127.0.0.1, only the two calls that RemotePollingService makes:
//   POST /remote/poll    401 unless "Authorization: Bearer TOKEN"; else the next queued command as
//                        {"command":{"id":"cmd-N","kind":"KIND"}}, or 204 when none is left
//   POST /remote/result  records the body and prints it on one line
// Run: java stubs/RemoteSupportServer.java PORT TOKEN KIND...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemoteSupportServer {
  private final HttpServer server;
  private final String token;
  private final Deque<String> kinds;
  private final List<String> results = new CopyOnWriteArrayList<>();
  private int issued;

  public RemoteSupportServer(int port, String token, List<String> kinds) throws IOException {
    this.token = token;
    this.kinds = new ArrayDeque<>(kinds);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/remote/poll", this::poll);
    server.createContext("/remote/result", this::result);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The bodies posted to /remote/result so far, in order. */
  public List<String> results() {
    return results;
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void poll(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      reply(exchange, 401, "{\"error\":\"unauthorized\"}");
    } else if (kinds.isEmpty()) {
      reply(exchange, 204, null);
    } else {
      issued++;
      reply(exchange, 200, "{\"command\":{\"id\":\"cmd-" + issued + "\",\"kind\":\"" + kinds.poll() + "\"}}");
    }
  }

  private void result(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    results.add(body);
    System.out.println("result: " + body.replace('\n', ' '));
    reply(exchange, 200, "{}");
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    List<String> kinds = Arrays.asList(args).subList(2, args.length);
    RemoteSupportServer server = new RemoteSupportServer(Integer.parseInt(args[0]), args[1], kinds);
    System.out.println("remote-support stand-in on http://127.0.0.1:" + server.port() + ", commands: " + kinds);
  }
}
