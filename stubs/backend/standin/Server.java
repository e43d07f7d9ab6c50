// Stands in for the app's backend servers, the exit-IP service and the canaries (see Backend): the
// HTTP(S) servers, their state and their answers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Server implements HttpHandler, BiFunction<String, String[], Object> {
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final String BASE = "https://pairing.example";
  private static final String DEMO_TOKEN = "DEMO_SUB_TOKEN";
  private static final int PAIRING_SECONDS = 600;
  private static final int POLL_SECONDS = 2;
  private static final int MAX_WAKES = 5;
  private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  /** A catalog connection; region rows also carry the outbound their subscription lists. */
  private record Row(String id, String label, String flags, String entry, String region, List<String> keywords,
      boolean ephemeral, String load, String type, String tag) {
  }

  private static final List<Row> ROWS = List.of(
      new Row("auto", "Авто", "⚡", "auto", "auto", List.of(), false, null, null, null),
      new Row("nl-hy2", "Нидерланды", "🇳🇱", "direct", "nl-hy2", List.of("netherlands", "hysteria2"), false, "low", "hysteria2", "🇳🇱Нидерланды Hysteria2"),
      new Row("de", "Германия", "🇩🇪", "direct", "de", List.of("germany"), false, "mid", "vless", "🇩🇪Германия VLESS"),
      new Row("pl-awg", "Польша", "🇵🇱", "direct", "pl-awg", List.of("poland", "amneziawg"), false, "high", "awg", "🇵🇱Польша AmneziaWG"),
      new Row("ru1-nl", "Россия → Нидерланды", "🇷🇺 → 🇳🇱", "ru-1", "nl", List.of("netherlands"), false, "mid", "vless", "🇷🇺🇳🇱Нидерланды RU-1"),
      new Row("ru1-de", "Россия → Германия", "🇷🇺 → 🇩🇪", "ru-1", "de", List.of("germany"), false, "low", "vless", "🇷🇺🇩🇪Германия RU-1"),
      new Row("ru2-nl", "Россия → Нидерланды", "🇷🇺 → 🇳🇱", "ru-2", "nl", List.of("netherlands"), false, "high", "vless", "🇷🇺🇳🇱Нидерланды RU-2"),
      new Row("fi", "Финляндия", "🇫🇮", "fi", "fi", List.of("finland"), true, "low", "vless", "🇫🇮Финляндия"));

  private static final class Pairing {
    String deviceCode;
    String userCode;
    long expiresAt;
    String token;
  }

  private final SecureRandom random = new SecureRandom();
  private final Map<String, Pairing> pairings = new LinkedHashMap<>();
  private final Set<String> tokens = new HashSet<>();
  private final Set<String> blocked = new HashSet<>();
  private final List<String> diagnostics = new ArrayList<>();
  private final Map<String, Long> wokenAt = new HashMap<>();
  private final Map<String, Integer> wakes = new HashMap<>();
  private long wakeDelayMs;

  Server() throws Exception {
    reset();
    String keystore = System.getProperty("standin.keystore");
    if (keystore == null) throw new IllegalStateException("-Dstandin.keystore is not set");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, PASSWORD);
    // Under Robolectric, Conscrypt comes first; a server context from another provider fails there.
    SSLContext tls = Security.getProvider("Conscrypt") != null
        ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
    for (HttpServer server : new HttpServer[] {https, http}) {
      server.createContext("/", this);
      server.setExecutor(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-backend");
        thread.setDaemon(true);
        return thread;
      }));
      server.start();
    }
  }

  @Override
  public synchronized Object apply(String op, String[] args) {
    switch (op) {
      case "approve": return approve(args[0]);
      case "latestUserCode":
        return pairings.values().stream().filter(p -> p.token == null && p.expiresAt > now())
            .reduce((a, b) -> b).map(p -> p.userCode).orElse(null);
      case "expire": pairings.values().stream().filter(p -> p.userCode.equals(args[0])).forEach(p -> p.expiresAt = 0); return null;
      case "newSubscription": return BASE + "/sub/" + newToken();
      case "block": blocked.add(args[0]); return null;
      case "unblock": blocked.remove(args[0]); return null;
      case "diagnostics": return new ArrayList<>(diagnostics);
      case "wakeDelay": wakeDelayMs = Long.parseLong(args[0]); return null;
      case "reset": reset(); return null;
      default: throw new IllegalArgumentException(op);
    }
  }

  private void reset() {
    pairings.clear();
    tokens.clear();
    tokens.add(DEMO_TOKEN);
    blocked.clear();
    diagnostics.clear();
    wokenAt.clear();
    wakes.clear();
    wakeDelayMs = 3000;
  }

  @Override
  public void handle(HttpExchange exchange) {
    try (exchange) {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String[] answer;
      synchronized (this) {
        // Closing the exchange before any answer drops the connection: the client sees no HTTP.
        if (blocked.contains(host)) return;
        answer = route(host, exchange, body);
      }
      byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
      int code = Integer.parseInt(answer[0]);
      boolean empty = bytes.length == 0 || code == 204 || exchange.getRequestMethod().equals("HEAD");
      exchange.getResponseHeaders().set("Content-Type", answer[1]);
      exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
      if (!empty) exchange.getResponseBody().write(bytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** {status code, content type, body}. */
  private String[] route(String host, HttpExchange exchange, String body) {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    boolean post = method.equals("POST");
    switch (host) {
      case "pairing.example":
        if (post && path.equals("/tv/pair/start")) return pairingStart();
        if (post && path.equals("/tv/pair/poll")) return poll(field(body, "device_code"));
        if (post && path.equals("/tv/pair/approve")) {
          return approve(field(body, "user_code")) ? json(200, "{\"status\":\"approved\"}")
              : detail(404, "unknown or expired user_code");
        }
        Matcher sub = Pattern.compile("/sub/([^/]+)/sing_box").matcher(path);
        if (!post && sub.matches()) return subscription(sub.group(1), query);
        Matcher wake = Pattern.compile("/tv/regions/([^/]+)/wake").matcher(exchange.getRequestURI().getRawPath());
        if (post && wake.matches()) return wake(URLDecoder.decode(wake.group(1), StandardCharsets.UTF_8), field(body, "sub_token"));
        break;
      case "api.example":
        if (!post && path.equals("/tv/connections")) return catalog(query.getOrDefault("caps", ""));
        break;
      case "diag.example":
        if (post && path.equals("/diag")) {
          diagnostics.add(body);
          return json(200, "{\"incident\":" + q(String.format("INC-%04d", diagnostics.size())) + "}");
        }
        break;
      case "api.ipify.org":
        // The answer is plain text whatever the query, so ?format=json is ignored, unlike the real
        // api.ipify.org, which then answers in JSON; and the address given is that of the loopback
        // connection, not a public exit IP.
        return new String[] {"200", "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress()};
      case "www.youtube.com":
      case "connectivitycheck.gstatic.com":
        return new String[] {"204", "text/plain", ""};
      // Any path and method on these hosts gets 200 with the text success, where the real sites
      // answer with their own pages or redirects.
      case "www.instagram.com":
      case "www.netflix.com":
      case "www.spotify.com":
      case "detectportal.firefox.com":
        return new String[] {"200", "text/plain", "success\n"};
      default:
    }
    return detail(404, "not found");
  }

  private String[] pairingStart() {
    Pairing p = new Pairing();
    p.deviceCode = newSecret();
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 8; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
    p.userCode = code.toString();
    p.expiresAt = now() + PAIRING_SECONDS * 1000L;
    pairings.put(p.deviceCode, p);
    return json(200, "{\"device_code\":" + q(p.deviceCode) + ",\"user_code\":" + q(p.userCode)
        + ",\"verification_uri_complete\":" + q(BASE + "/tv?code=" + p.userCode)
        + ",\"expires_in\":" + PAIRING_SECONDS + ",\"interval\":" + POLL_SECONDS + "}");
  }

  private String[] poll(String deviceCode) {
    Pairing p = pairings.get(deviceCode);
    if (p == null) return json(404, "{\"status\":\"expired\",\"detail\":\"unknown device_code\"}");
    if (p.token != null) {
      return json(200, "{\"status\":\"approved\",\"subscription_base\":" + q(BASE + "/sub/" + p.token) + "}");
    }
    return json(200, p.expiresAt > now() ? "{\"status\":\"pending\"}" : "{\"status\":\"expired\"}");
  }

  private boolean approve(String userCode) {
    String code = userCode.replaceAll("[\\s-]", "").toUpperCase();
    for (Pairing p : pairings.values()) {
      if (p.userCode.equals(code) && p.token == null && p.expiresAt > now()) {
        p.token = newToken();
        return true;
      }
    }
    return false;
  }

  private String status(Row row) {
    if (!row.ephemeral()) return "online";
    Long woken = wokenAt.get(row.region());
    if (woken == null) return "sleeping";
    return now() < woken + wakeDelayMs ? "starting" : "online";
  }

  private String[] catalog(String caps) {
    boolean ephemeral = Arrays.asList(caps.split(",")).contains("ephemeral");
    String rows = ROWS.stream().filter(r -> ephemeral || !r.ephemeral()).map(r -> "{\"id\":" + q(r.id())
        + ",\"label\":" + q(r.label()) + ",\"flags\":" + q(r.flags()) + ",\"entry\":" + q(r.entry())
        + ",\"region_id\":" + q(r.region()) + ",\"match_keywords\":" + list(r.keywords())
        + ",\"kind\":" + q(r.type() == null ? "auto" : "region") + ",\"is_default\":" + (r.type() == null)
        + ",\"status\":" + q(status(r)) + ",\"is_ephemeral\":" + r.ephemeral()
        + (r.load() == null ? "" : ",\"load\":" + q(r.load())) + "}").collect(Collectors.joining(","));
    return json(200, "[" + rows + "]");
  }

  private String[] wake(String region, String token) {
    if (!tokens.contains(token)) return detail(403, "invalid subscription");
    Row row = ROWS.stream().filter(r -> r.type() != null && r.region().equals(region)).findFirst().orElse(null);
    if (row == null) return detail(404, "unknown region");
    if (!row.ephemeral()) return detail(400, "not an ephemeral region");
    if (wakes.merge(token, 1, Integer::sum) > MAX_WAKES) return detail(429, "too many requests");
    wokenAt.putIfAbsent(region, now());
    return json(200, "{\"status\":" + q(status(row)) + "}");
  }

  /**
   * A config for the entry: its servers (all permanent ones for "auto") as "proxy" and "auto" members,
   * then every other awake server of the catalog as "proxy" members only.
   */
  private String[] subscription(String token, Map<String, String> query) {
    if (!tokens.contains(token)) return detail(403, "invalid subscription");
    String entry = query.getOrDefault("entry", "").isBlank() ? "auto" : query.get("entry");
    boolean awg = Arrays.asList(query.getOrDefault("caps", "").split(",")).contains("awg");
    List<Row> awake = ROWS.stream().filter(r -> r.type() != null && !status(r).equals("sleeping")
        && (awg || !r.type().equals("awg"))).collect(Collectors.toList());
    List<Row> own = awake.stream().filter(r -> entry.equals("auto") ? !r.ephemeral() : r.entry().equals(entry))
        .collect(Collectors.toList());
    if (own.isEmpty()) {
      boolean known = ROWS.stream().anyMatch(r -> r.entry().equals(entry));
      return known ? detail(409, "region is asleep") : detail(404, "unknown entry");
    }
    List<Row> members = new ArrayList<>(own);
    awake.stream().filter(r -> !own.contains(r)).forEach(members::add);
    String tags = list(own.stream().map(Row::tag).collect(Collectors.toList()));
    String proxy = list(members.stream().map(Row::tag).collect(Collectors.toList()));
    StringBuilder out = new StringBuilder("{\"log\":{\"level\":\"info\"},")
        .append("\"dns\":{\"servers\":[{\"type\":\"local\",\"tag\":\"dns-local\"}]},")
        .append("\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],\"auto_route\":true,\"stack\":\"mixed\"}],")
        .append("\"outbounds\":[{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"auto\",")
        .append(proxy, 1, proxy.length()).append(",\"default\":\"auto\"},")
        .append("{\"type\":\"urltest\",\"tag\":\"auto\",\"outbounds\":").append(tags).append("},");
    for (Row r : members) {
      String secret = UUID.nameUUIDFromBytes((token + "/" + r.id()).getBytes(StandardCharsets.UTF_8)).toString();
      String key = r.type().equals("vless") ? "uuid" : r.type().equals("awg") ? "private_key" : "password";
      out.append("{\"type\":").append(q(r.type())).append(",\"tag\":").append(q(r.tag()))
          .append(",\"server\":").append(q(r.id() + "." + r.entry() + ".example")).append(",\"server_port\":443,")
          .append(q(key)).append(":").append(q(secret)).append("},");
    }
    out.append("{\"type\":\"direct\",\"tag\":\"direct\"}],")
        .append("\"route\":{\"rules\":[{\"action\":\"sniff\"},{\"protocol\":\"dns\",\"action\":\"hijack-dns\"}],")
        .append("\"final\":\"proxy\",\"auto_detect_interface\":true}}");
    return json(200, out.toString());
  }

  private String newToken() {
    String token = newSecret();
    tokens.add(token);
    return token;
  }

  private String newSecret() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private static long now() {
    return System.currentTimeMillis();
  }

  private static String[] json(int code, String body) {
    return new String[] {Integer.toString(code), "application/json; charset=utf-8", body};
  }

  private static String[] detail(int code, String detail) {
    return json(code, "{\"detail\":" + q(detail) + "}");
  }

  private static String q(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String list(List<String> items) {
    return "[" + items.stream().map(Server::q).collect(Collectors.joining(",")) + "]";
  }

  /** A string field of a small JSON request body, or "". */
  private static String field(String body, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
    return m.find() ? m.group(1) : "";
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> map = new HashMap<>();
    if (raw == null) return map;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return map;
  }
}
