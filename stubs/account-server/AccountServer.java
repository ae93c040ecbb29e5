// Stand-in for the account and status server that the app talks to, which is not part of this
// repository: it answers the app's requests from the data files in its data folder.
// Start it from the repository's root with: java stubs/account-server/AccountServer.java [port]
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {

    private static final int WINDOW = 30;
    private static final String EXPIRED = "{\"status\":\"false\",\"content\":\"Session expired\"}";

    private final Path data;
    private final SecureRandom random = new SecureRandom();
    /** user: {password, secret of the access codes} */
    private final Map<String, String[]> users = new HashMap<>();
    /** session token: user */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user: the one-time confirmation code sent at login */
    public final Map<String, String> confirmationCodes = new ConcurrentHashMap<>();
    /** user: the messaging token that pushes go to */
    public final Map<String, String> messagingTokens = new ConcurrentHashMap<>();
    private HttpServer http;

    private AccountServer(Path data) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(data.resolve("users.tsv"))) {
            String[] user = line.split("\t");
            if (!line.startsWith("#") && user.length == 3) {
                users.put(user[0], new String[] {user[1], user[2]});
            }
        }
    }

    public static AccountServer start(int port, Path data) throws IOException {
        AccountServer accounts = new AccountServer(data);
        accounts.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        accounts.http.createContext("/app/", accounts::app);
        accounts.http.createContext("/status", accounts::status);
        accounts.http.start();
        return accounts;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, Paths.get("stubs", "account-server", "data"));
        System.out.println("Account server on http://localhost:" + port);
    }

    /** /app/<action>/<user>/<...>/ */
    private void app(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/app/".length()).split("/");
        String user = path.length > 1 ? path[1] : "";
        String[] account = users.get(user);
        boolean session = path.length > 2 && user.equals(sessions.get(path[2]));
        String answer;
        switch (path[0]) {
            case "auth":
                if (account == null || path.length < 4 || !md5(account[0]).equals(path[2])) {
                    answer = "{\"status\":\"false\",\"content\":\"Wrong user or password\"}";
                    break;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, user);
                String code = String.format("%06d", random.nextInt(1000000));
                confirmationCodes.put(user, code);
                System.out.println("Confirmation code for " + user + ": " + code);
                answer = "{\"status\":\"true\",\"content\":\"" + token + "\"}";
                break;
            case "validate":
                boolean confirmed = path.length > 2 && path[2].equals(confirmationCodes.get(user));
                if (confirmed) {
                    confirmationCodes.remove(user);
                }
                answer = "{\"status\":" + confirmed + ",\"content\":\"" + (confirmed ? "Confirmed" : "Wrong code") + "\"}";
                break;
            case "code":
                if (!session) {
                    answer = EXPIRED;
                    break;
                }
                long now = System.currentTimeMillis() / 1000;
                answer = "{\"status\":\"true\",\"content\":\"" + accessCode(account[1], now / WINDOW)
                        + "\",\"expiration\":" + (WINDOW - now % WINDOW) + "}";
                break;
            case "notify-history":
                Path history = data.resolve("notifications-" + user + ".json");
                answer = !session ? EXPIRED
                        : Files.exists(history) ? Files.readString(history) : "[]";
                break;
            case "notify-token":
                if (!session || path.length < 4) {
                    answer = EXPIRED;
                    break;
                }
                messagingTokens.put(user, path[3]);
                answer = "{\"status\":\"true\",\"content\":\"Token saved\"}";
                break;
            default:
                answer = null;
        }
        send(exchange, answer);
    }

    /** /status?list&<seconds> or /status?game=<id>&<seconds> */
    private void status(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery()).split("&")[0];
        Path file = query.equals("list") ? data.resolve("games.json")
                : query.matches("game=\\d+") ? data.resolve("status-" + query.substring(5) + ".json") : null;
        send(exchange, file != null && Files.exists(file) ? Files.readString(file) : null);
    }

    /** Sends the JSON answer, or 404 where there is none. */
    private static void send(HttpExchange exchange, String answer) throws IOException {
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The six digits of the user's secret for one 30-second window, as time-based one-time passwords make them. */
    static String accessCode(String secret, long window) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(window).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", binary % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
