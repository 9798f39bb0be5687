/*
 * Opens real STOMP connections to /ws/session on a random port, plain and over SockJS, subscribing
 * to /session/{id} and sending to /{id}. Subscribed messages and ERROR reasons from every
 * connection go into one shared queue, so each test polls them in the order it triggers them.
 * Sessions are created directly in the server's SessionService.
 */
package cz.alvidor.eforce.cangui;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import cz.alvidor.eforce.cangui.model.CanMessage;
import cz.alvidor.eforce.cangui.model.OcarinaSession;
import cz.alvidor.eforce.cangui.model.User;
import cz.alvidor.eforce.cangui.service.SessionService;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

/**
 * The STOMP relay on /ws/session, plain and over SockJS. Bearer tokens are read as in
 * CanguiApplicationTests.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "ocarina.session.timeout=2000")
class StompTest {

    @LocalServerPort
    int port;
    /**
     * The same bean the server uses, so a session created here is visible to the relay.
     */
    @Autowired
    SessionService sessions;
    @MockBean
    JwtDecoder decoder;

    /**
     * Everything a client receives: messages on its subscription, and ERROR frames as their
     * message header.
     */
    final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @BeforeEach
    void mockDecoder() {
        // Unlike the REST tests no subject is set; only the email claim names the user.
        when(decoder.decode(anyString())).thenAnswer(i -> Jwt.withTokenValue(i.getArgument(0)).header("alg", "none")
                .claim("email", i.getArgument(0) + "@example.com").build());
    }

    StompSession connect(WebSocketClient transport, String token) throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(transport);
        // Payloads travel as JSON and are read back as CanMessage.
        client.setMessageConverter(new MappingJackson2MessageConverter());
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        // Without a token the connection is anonymous.
        if (token != null) headers.add("Authorization", "Bearer " + token);
        StompSession stomp = client.connect("ws://localhost:" + port + "/ws/session", headers, new StompSessionHandlerAdapter() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return CanMessage.class;
            }

            // Frames not bound to a subscription reach this handler, ERROR frames among them; only
            // their reason header is queued.
            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(headers.getFirst("message"));
            }
        }).get(5, TimeUnit.SECONDS);
        Thread.sleep(200); // else an ERROR may be dropped: CONNECTED still holds the send
        return stomp;
    }

    /**
     * Each message on the subscription is queued as a CanMessage.
     */
    void subscribe(StompSession stomp, UUID id) {
        stomp.subscribe("/session/" + id, new StompSessionHandlerAdapter() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return CanMessage.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(payload);
            }
        });
    }

    @Test
    void sentMessageReachesSubscribersWithTimeStampAndEveryField() throws Exception {
        // Without owner the session is readable and writable by anonymous clients.
        UUID id = sessions.create(new OcarinaSession()).getId();
        subscribe(connect(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))), null), id);
        // Gives the SUBSCRIBE time to be registered before the message is sent, else it could be
        // broadcast to nobody.
        Thread.sleep(500);

        CanMessage message = new CanMessage();
        // A value within the 11-bit standard range.
        message.setId(0x123);
        message.setBus(1);
        message.setData(new byte[]{1, 2});
        message.setDirection(CanMessage.Direction.OUTGOING);
        message.setMessageType(CanMessage.MessageType.STD_MESSAGE);
        // A second, plain WebSocket connection sends, so delivery across connections is checked.
        connect(new StandardWebSocketClient(), null).send("/" + id, message);

        CanMessage got = (CanMessage) received.poll(5, TimeUnit.SECONDS);
        // The recursive comparison checks the byte array by content; timeStamp is skipped because
        // the sender left it null and the server stamps it.
        assertThat(got).usingRecursiveComparison().ignoringFields("timeStamp").isEqualTo(message);
        assertThat(got.getTimeStamp()).isNotNull();
    }

    @Test
    void refusalsComeBackAsErrorFramesWithTheReason() throws Exception {
        subscribe(connect(new StandardWebSocketClient(), null), UUID.fromString("00000000-0000-0000-0000-000000000000"));
        assertThat(received.poll(5, TimeUnit.SECONDS)).asString().contains("not found");

        OcarinaSession session = new OcarinaSession();
        // An owner with no email that no token's email can equal, so every caller is outside it.
        session.setOwner(new User());
        UUID owned = sessions.create(session).getId();
        subscribe(connect(new StandardWebSocketClient(), "bob"), owned);
        assertThat(received.poll(5, TimeUnit.SECONDS)).asString().contains("bob@example.com is unauthorized to join");

        connect(new StandardWebSocketClient(), null).send("/" + owned, new CanMessage());
        // An anonymous writer is named "Somebody" in the reason.
        assertThat(received.poll(5, TimeUnit.SECONDS)).asString().contains("Somebody is unauthorized to write");

        // A raw WebSocket bypasses the STOMP client to send an unknown command: a command line, an
        // empty header block and the terminating NUL.
        new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/ws/session").get(5, TimeUnit.SECONDS).sendMessage(new TextMessage("FOO\n\n\0"));
        // The server answers the unknown command with a text ERROR frame.
        assertThat(received.poll(5, TimeUnit.SECONDS)).asString().startsWith("ERROR");
    }
}
