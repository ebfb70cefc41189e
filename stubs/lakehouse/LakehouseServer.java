/*
 * Stand-in for the Elveria lakehouse server, which runs Spark jobs on a cluster and can't be had here.
 * A small HTTPS server on localhost that knows one account, keeps the jobs it is sent in memory and runs none.
 * The job calls need a token from the login in their "token" header.
 * Run: java -cp target/spark-submit.jar stubs/lakehouse/LakehouseServer.java PORT INSTANCE USER PASSWORD
 */
package lakehouse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class LakehouseServer {
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    final AtomicLong ids = new AtomicLong(100);
    final long instanceId = ids.incrementAndGet();
    final long userId = ids.incrementAndGet();
    final String instanceName;
    final String username;
    final String password;
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    public final HttpsServer server;

    public LakehouseServer(int port, String instanceName, String username, String password) throws Exception {
        this.instanceName = instanceName;
        this.username = username;
        this.password = password;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/lakehouse/localhost.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve("/elveria-portal/user/loginSingle", this::login);
        serve("/api/v1/jobmanager/submitJob", this::submitJob);
        serve("/api/v1/jobmanager/getJob", this::getJob);
        serve("/api/v1/jobmanager/killJob", request -> {
            JSONObject job = getJob(request);
            return job.has("error") ? job : job.put("state", "KILLED");
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new LakehouseServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("lakehouse stand-in listening on https://localhost:" + args[0]);
    }

    private void serve(String path, Function<JSONObject, JSONObject> handler) {
        server.createContext(path, exchange -> answer(exchange, path.contains("login")
                || tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("token")))
                ? handler.apply(new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                : error("not logged in")));
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body.has("error") ? 400 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }

    private JSONObject login(JSONObject request) {
        if (!instanceName.equals(request.optString("instanceName")) || !username.equals(request.optString("username"))
                || !password.equals(request.optString("password"))) {
            return error("wrong instance, user name or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new JSONObject().put("data", new JSONObject()
                .put("token", token)
                .put("instanceId", instanceId)
                .put("userId", userId));
    }

    private boolean isAccount(JSONObject request) {
        JSONObject account = request.optJSONObject("account", new JSONObject());
        return account.optLong("instanceId") == instanceId && account.optLong("userId") == userId;
    }

    private JSONObject submitJob(JSONObject request) {
        if (!isAccount(request)) {
            return error("unknown account " + request.opt("account"));
        }
        String jobId = String.valueOf(ids.incrementAndGet());
        jobs.put(jobId, request.put("jobId", jobId).put("state", "RUNNING"));
        return new JSONObject().put("jobId", jobId);
    }

    private JSONObject getJob(JSONObject request) {
        if (!isAccount(request)) {
            return error("unknown account " + request.opt("account"));
        }
        JSONObject job = jobs.get(request.optString("jobId"));
        return job == null ? error("unknown job " + request.optString("jobId")) : job;
    }
}
