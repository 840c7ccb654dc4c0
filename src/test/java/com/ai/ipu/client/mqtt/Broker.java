/*
 * Runs a Mosquitto process for the tests. The constructor picks free loopback ports, writes a conf
 * to a temporary file and starts the broker. start polls the plain port until it accepts a
 * connection. stop ends the process, so start can bring it back on the same ports. Every Client
 * made through create is kept, so stopClients can stop them after a test. peer makes paho clients
 * whose messages land in a Recorder, and the IDS counter gives each client and peer a distinct id
 * across all Broker instances in the JVM.
 */
package com.ai.ipu.client.mqtt;

import com.ai.ipu.client.mqtt.api.Client;
import com.ai.ipu.client.mqtt.mqtt.client.ClientConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A Mosquitto broker for the tests, on a free loopback port (and a TLS one that requires a client
 * certificate, when asked for), started from a conf in a temporary folder.
 */
public class Broker {
    /**
     * The counter is static, so ids never repeat even when a test class makes a broker per test;
     * an MQTT broker drops the older session when a client id is reused.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    public final int port;
    public final int tlsPort;
    private final File conf;
    private final List<Client> clients = new ArrayList<>();
    private Process process;

    public Broker(boolean tls) throws Exception {
        port = freePort();
        // 0 means no TLS listener was written.
        tlsPort = tls ? freePort() : 0;
        conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        // The plain listener allows anonymous login on loopback only. The options after the second
        // listener line apply to that TLS listener, which demands a client certificate signed by
        // ca.crt.
        String text = "user root\nallow_anonymous true\nlistener " + port + " 127.0.0.1\n";
        if (tls) {
            text += "listener " + tlsPort + " 127.0.0.1\nrequire_certificate true\n"
                    + "cafile " + resource("ca.crt") + "\ncertfile " + resource("server.crt")
                    + "\nkeyfile " + resource("server.key") + "\n";
        }
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        start();
    }

    public void start() throws Exception {
        process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).inheritIO().start();
        // Tries up to 101 times with 100 ms sleeps, about 10 s. A successful TCP connect means the
        // broker is listening. A process that has already exited fails at once instead of waiting
        // out the loop.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 100 || !process.isAlive()) {
                    throw new IllegalStateException("mosquitto did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // waitFor blocks until the process has exited, so a following start does not race the old
        // process for the port.
        process.waitFor();
    }

    /** A builder for a client of this broker, with its own client id. */
    public ClientConfig.Builder builder(Recorder listener, String... topics) {
        // An empty topics argument becomes null rather than an empty array.
        return new ClientConfig.Builder().setMqttIp("127.0.0.1").setMqttPort(port)
                .setClientId("client-" + IDS.incrementAndGet()).setProductKey("product").setDeviceKey("device")
                .setTopics(topics.length == 0 ? null : topics).setClientListener(listener);
    }

    /** Creates the client as a caller does; stopClients() stops it. */
    public Client create(ClientConfig.Builder builder) {
        Client client = builder.build().create();
        // Recorded so that stopClients stops it even if the test fails first.
        clients.add(client);
        return client;
    }

    /** Creates the client and connects it, waiting for onConnected. */
    public Client connect(ClientConfig.Builder builder, Recorder events) throws InterruptedException {
        Client client = create(builder);
        client.connect();
        // await counts the whole history, so if the Recorder already holds a "connected" line this
        // returns at once.
        events.await("connected");
        return client;
    }

    public void stopClients() throws IpuException {
        for (Client client : clients) {
            client.stop();
        }
        // Cleared so the next test's stopClients does not stop these clients again.
        clients.clear();
    }

    /** A plain paho client whose messages on the given topics go to the sink. */
    public MqttClient peer(final Recorder sink, String... topics) throws MqttException {
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "peer-" + IDS.incrementAndGet(), new MemoryPersistence());
        peer.connect();
        for (String topic : topics) {
            // Each message is handed to the sink as if the client listener had received it, so a
            // peer inbox holds the same "message:topic:payload" lines.
            peer.subscribe(topic, 1, (t, message) -> sink.onMessageArrived(t, message.getPayload()));
        }
        return peer;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose a port, and the socket is closed on return so mosquitto can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String resource(String name) {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new File("src/test/resources", name).getAbsolutePath();
    }
}
