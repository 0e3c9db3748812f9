package cn.renridex.streamer;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts and stops the stand-in servers of stubs/servers (configuration, tally and update: one
 * python3 process serving HTTPS on port 443 of a loopback address) for the tests and the start
 * program. The app keeps its own URLs: get() writes the hosts file and the trust store that the
 * JVM must have been started with (surefire's argLine):
 * <pre>
 * -Djdk.net.hosts.file=target/standin/hosts
 * -Djavax.net.ssl.trustStore=target/standin/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * </pre>
 * The hosts file maps the app's host names to the servers' address; the trust store holds the
 * stand-in CA (stubs/servers/standin-ca.pem) only, so get() must run before the first HTTPS
 * client is made. The servers are this JVM's child process, found again from every Robolectric
 * sandbox, and end with the JVM. Their log goes to standard output, prefixed "[servers]".
 */
public final class StandInServers {
    public static final String CONFIG_HOST = "media.campus-stream.example";
    public static final String UPDATE_HOST = "media.streamer.example";
    public static final int PORT = 443;
    private static final String SERVE = Paths.get("stubs", "servers", "serve.py").toString();
    /** 127.0.0.1 first; the others when port 443 there is taken (another run on this machine). */
    private static final String[] ADDRESSES = {"127.0.0.1", "127.0.43.1", "127.0.43.2", "127.0.43.3"};

    private final String address;

    private StandInServers(String address) {
        this.address = address;
    }

    /** The running servers, started unless they run. */
    public static synchronized StandInServers get() throws IOException {
        // A process this JVM already started, possibly from another Robolectric sandbox, is
        // reused. Its address is read back from its own --host argument.
        Optional<ProcessHandle> running = running();
        if (running.isPresent()) {
            // orElseThrow fails when the platform does not report the process's arguments.
            List<String> args = Arrays.asList(running.get().info().arguments().orElseThrow());
            return new StandInServers(args.get(args.indexOf("--host") + 1));
        }
        // Written before any start attempt, so the trust store exists whether or not a server
        // comes up.
        writeTrustStore();
        String answer = "";
        // Loopback addresses are tried in turn; the first one whose server answers "ready" is
        // written to the hosts file.
        for (String address : ADDRESSES) {
            Process process = new ProcessBuilder("python3", SERVE, "--host", address,
                    "--port", String.valueOf(PORT), "--exit-with-parent").redirectErrorStream(true).start();
            process.getOutputStream().close();
            answer = firstLine(process);
            if (answer.startsWith("ready")) {
                writeHostsFile(address);
                return new StandInServers(address);
            }
            // A failed start is killed before the next address is tried; answer keeps the last
            // failure for the exception.
            process.destroy();
        }
        throw new IOException("Stand-in servers did not start on port " + PORT + ": " + answer);
    }

    /** The loopback address the app's host names map to. */
    public String address() {
        return address;
    }

    /** Stops the servers (e.g. to test "server down"); the hosts file keeps naming their address. */
    public static synchronized void stop() {
        // Waits for the exit, so that when stop returns the port is free and running() no longer
        // finds the process.
        running().ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }

    /**
     * A director's command to the tally server: "switch" (the program cameras) or "error", sent
     * to the devices of the org; returns how many devices it reached.
     */
    public static int director(String cmd, String orgCode, int... programCameras) throws IOException {
        // Cameras are joined by commas, so (1, 3) gives "1,3" and no cameras give an empty prgs.
        String prgs = Arrays.stream(programCameras).mapToObj(String::valueOf).collect(Collectors.joining(","));
        // CONFIG_HOST resolves through the hosts file and TLS goes through the trust store, so
        // get() must have run first.
        Request request = new Request.Builder()
                .url("https://" + CONFIG_HOST + "/director/" + cmd + "?org=" + orgCode + "&prgs=" + prgs)
                .post(RequestBody.create(new byte[0])).build();
        // An unsuccessful answer throws with its body as the message; a success is read as JSON
        // {"devices": n}.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(body);
            }
            return JsonParser.parseString(body).getAsJsonObject().get("devices").getAsInt();
        }
    }

    public static Path hostsFile() {
        return property("jdk.net.hosts.file");
    }

    public static Path trustStore() {
        return property("javax.net.ssl.trustStore");
    }

    /**
     * Only direct children of this JVM are searched, and a child matches when it is alive and its
     * arguments contain serve.py's path.
     */
    private static Optional<ProcessHandle> running() {
        return ProcessHandle.current().children()
                .filter(p -> p.isAlive() && p.info().arguments().map(a -> Arrays.asList(a).contains(SERVE)).orElse(false))
                .findFirst();
    }

    /** Waits for the servers' first line ("ready ..." or why they failed), then echoes the rest. */
    private static String firstLine(Process process) {
        // The thread keeps draining and echoing output after the first line, so the server never
        // blocks on a full pipe.
        CompletableFuture<String> first = new CompletableFuture<>();
        Thread echo = new Thread(() -> {
            StringBuilder failure = new StringBuilder();
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("ready")) {
                        // complete has no effect once the future is done, so later "ready" lines
                        // change nothing.
                        first.complete(line);
                    }
                    failure.append(line).append('\n');
                    System.out.println("[servers] " + line);
                }
            } catch (IOException ignored) {
                // the servers ended
            }
            // Reached when the output ends. If no line said "ready", the whole output becomes the
            // answer that get() reports.
            first.complete(failure.toString());
        }, "stand-in-servers-output");
        // A daemon thread, so it never keeps the JVM alive.
        echo.setDaemon(true);
        echo.start();
        try {
            // No answer within 20 s gives a string that does not start with "ready", so get()
            // moves on to the next address.
            return first.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "no answer: " + e;
        }
    }

    private static Path property(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalStateException("Start the JVM with -D" + name + " (see StandInServers)");
        }
        return Paths.get(value);
    }

    private static void writeHostsFile(String address) throws IOException {
        Files.createDirectories(hostsFile().toAbsolutePath().getParent());
        // The localhost lines are needed because this file replaces the system's host lookup for
        // the whole JVM.
        Files.writeString(hostsFile(), "# Written by StandInServers: the app's server hosts -> the stand-in servers\n"
                + "127.0.0.1 localhost\n::1 localhost\n"
                + address + " " + CONFIG_HOST + " " + UPDATE_HOST + "\n");
    }

    private static void writeTrustStore() throws IOException {
        // The store is saved with the same password the JVM opens it with, or an empty one when
        // none is set.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        Files.createDirectories(trustStore().toAbsolutePath().getParent());
        try (InputStream pem = Files.newInputStream(Paths.get("stubs", "servers", "standin-ca.pem"));
             OutputStream out = Files.newOutputStream(trustStore())) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null, null) starts an empty store; setCertificateEntry needs a loaded store.
            store.load(null, null);
            store.setCertificateEntry("stand-in-ca", CertificateFactory.getInstance("X.509").generateCertificate(pem));
            store.store(out, password);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
