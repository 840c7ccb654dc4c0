/*
 * Tests connection attempts after a lost or refused connection, each against its own broker
 * without TLS, so a test can stop and restart it without affecting the others. Stopping the broker
 * process drops the client's connection, and start brings it back on the same port, so each test
 * watches the client's attempts through the Recorder's lines. One test answers the MQTT handshake
 * itself over a plain server socket to produce a refused login.
 */
package com.ai.ipu.client.mqtt;

import com.ai.ipu.client.mqtt.api.Client;
import com.ai.ipu.client.mqtt.mqtt.equeue.Priority;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Attempts after a lost or refused connection, against a broker of its own for each test.
 */
public class ReconnectTest {
    private Broker broker;
    private final Recorder events = new Recorder();

    @Before
    public void startBroker() throws Exception {
        broker = new Broker(false);
    }

    @After
    public void stopBroker() throws Exception {
        // Clients are stopped before the broker, so none keeps trying to connect after the test.
        broker.stopClients();
        broker.stop();
    }

    @Test
    public void lostConnectionIsMadeAgainWithTheTopics() throws Exception {
        broker.connect(broker.builder(events, "news"), events);
        broker.stop();
        events.await("disconnected");
        broker.start();
        // Two lines: the first connect and the one after the restart. The message that follows
        // shows the topic was subscribed again.
        events.await("connected", 2);
        MqttClient peer = broker.peer(events);
        peer.publish("news", "again".getBytes(), 1, false);
        events.await("message:news:again");
        peer.disconnect();
    }

    @Test
    public void refusingConditionMakesNoAttempt() throws Exception {
        // A condition that always returns false means no attempt is made, so no "connected" line
        // ever appears.
        Client client = broker.create(broker.builder(events).setReconnectCondition(() -> false));
        client.connect();
        Thread.sleep(1000);
        assertFalse(client.isConnected());
        assertEquals(0, events.count("connected"));
    }

    @Test
    public void withoutAutoReconnectConnectsOnceAndNotAgain() throws Exception {
        broker.connect(broker.builder(events).setAutoReConnect(false), events);
        broker.stop();
        events.await("disconnected");
        broker.start();
        // Waits long enough for a reconnect to have happened, then checks that the count is still
        // 1.
        Thread.sleep(3000);
        assertEquals(1, events.count("connected"));
    }

    @Test
    public void addressOfAnotherSchemeFailsOnlyThatAttempt() throws Exception {
        String good = "tcp://127.0.0.1:" + broker.port;
        AtomicInteger asked = new AtomicInteger();
        // The first address given has the ws scheme. The client must fail only that attempt and
        // ask again, so asked ends at 2 and the second, good address connects.
        broker.create(broker.builder(events)
                .setAddressProvider(() -> asked.incrementAndGet() == 1 ? good.replace("tcp", "ws") : good)).connect();
        events.await("connected");
        assertEquals(2, asked.get());
    }

    @Test
    public void stopEndsTheAttemptsThatWouldFollow() throws Exception {
        // The broker is down before the first attempt, so the attempts keep failing until stop is
        // called.
        broker.stop();
        Client client = broker.create(broker.builder(events));
        client.connect();
        Thread.sleep(500);
        client.stop();
        broker.start();
        Thread.sleep(3000);
        assertFalse(client.isConnected());
        assertEquals(0, events.count("connected"));
    }

    @Test
    public void messageQueuedWhileDownIsSentWhenConnectedAgain() throws Exception {
        Client client = broker.connect(broker.builder(events, "queue"), events);
        broker.stop();
        events.await("disconnected");
        // Queued while the broker is down. It produces not-connected failures, then is sent after
        // the restart.
        client.sendMessage(1, "queue", "later", Priority.NORMAL);
        String failure = "pushFailure:queue:" + IpuException.ERROR_NOT_CONNECTED;
        events.await(failure);
        broker.start();
        events.await("message:queue:later");
        // Bounds how many times the queued task was retried and reported while the broker was
        // down.
        assertTrue(events.events.toString(), events.count(failure) <= 3);
    }

    @Test
    public void refusedLoginIsAnAuthenticationFailureWithoutRetry() throws Exception {
        // Backlog 50, bound to loopback, on a port the OS picks.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger accepted = new AtomicInteger();
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        accepted.incrementAndGet();
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        // Reads only the first byte of CONNECT before answering; the drain loop
                        // below discards the rest.
                        in.read();
                        // CONNACK, return code 4: bad user name or password
                        out.write(new byte[]{0x20, 0x02, 0x00, 0x04});
                        out.flush();
                        // Keeps the socket open until the client closes it, so the client sees the
                        // refusal before the connection ends.
                        while (in.read() != -1) {
                            // until the client closes
                        }
                    }
                }
            } catch (Exception closed) {
                // the server socket is closed at the end of the test
            }
        });
        answer.start();
        try {
            broker.create(broker.builder(events).setMqttPort(server.getLocalPort())).connect();
            events.await("connectFailure:" + IpuException.ERROR_AUTHENTICATION);
            // Gives any retry time to show up before the counts are checked.
            Thread.sleep(3000);
            // one attempt of paho's: MQTT 3.1.1, then 3.1
            assertEquals(2, accepted.get());
            assertEquals(1, events.count("connectFailure:" + IpuException.ERROR_AUTHENTICATION));
        } finally {
            // Closing the socket makes accept throw, which ends the answering thread.
            server.close();
        }
    }
}
