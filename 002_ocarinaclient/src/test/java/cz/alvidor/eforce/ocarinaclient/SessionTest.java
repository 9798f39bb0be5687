/*
 * Runs the client against a live CANgui in the same JVM, both given a session timeout of 2000. It
 * checks session creation, update, keep-alive, mode changes and shutdown as CANgui itself records
 * them. CANgui is started in startCanGui before the client's context, on a random port that both
 * the local and remote address properties then point at. Frames travel from a mocked serial port
 * through the client to a STOMP subscriber on CANgui. They also travel back from a STOMP send to
 * the port's written list. Every test leaves behind no session, no ocarinas and REMOTE mode.
 */
package cz.alvidor.eforce.ocarinaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.fazecast.jSerialComm.SerialPort;

import cz.alvidor.eforce.cangui.CanguiApplication;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.service.AddressService;
import cz.alvidor.eforce.ocarinaclient.service.OcarinaService;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;
import cz.alvidor.eforce.ocarinaclient.util.OcarinaPortListenerInterface;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The session endpoints against the real CANgui, started here on a random port. CANgui reads a
 * bearer token "alice" as a JWT with the email claim alice@example.com.
 */
@SpringBootTest(properties = "ocarina.session.timeout=2000")
@AutoConfigureMockMvc
class SessionTest {
    /**
     * Shared by all tests of the class and closed once, in stopCanGui.
     */
    static ConfigurableApplicationContext canGui;
    static String address;

    @Autowired
    MockMvc mvc;
    @Autowired
    ApplicationContext context;
    @Autowired
    SessionService sessionService;

    final List<String> written = new CopyOnWriteArrayList<>();
    final SerialPort port = MockPorts.port("ttyACM0", written, 0xAA);
    /**
     * Filled on the STOMP subscription's thread and polled by the test with a timeout.
     */
    final BlockingQueue<CanMessage> received = new LinkedBlockingQueue<>();

    public static class CanGuiTokens {
        @Bean
        public JwtDecoder jwtDecoder() {
            return token -> Jwt.withTokenValue(token).header("alg", "none").claim("email", token + "@example.com").build();
        }
    }

    @DynamicPropertySource
    static void startCanGui(DynamicPropertyRegistry registry) {
        // DynamicPropertySource methods run before the client's context is built, so CANgui is
        // already listening when the address properties are read. Port 0 lets CANgui pick a free
        // port, which local.server.port then reports.
        canGui = new SpringApplicationBuilder(CanguiApplication.class, CanGuiTokens.class).run("--server.port=0",
                "--ocarina.session.timeout=2000", "--spring.main.allow-circular-references=true");
        address = "localhost:" + canGui.getEnvironment().getProperty("local.server.port");
        registry.add("cangui.local.address", () -> address);
        registry.add("cangui.remote.address", () -> address);
    }

    @AfterAll
    static void stopCanGui() {
        canGui.close();
    }

    @AfterEach
    void stopSession() {
        // The context and its SessionService outlive each test, so the session, the device list
        // and the mode are reset here or they would leak into the next test.
        if (sessionService.getSession() != null) sessionService.stop();
        sessionService.getOcarinas().clear();
        sessionService.setCanGuiAddress(AddressService.CanGuiAddress.REMOTE);
    }

    cz.alvidor.eforce.cangui.model.OcarinaSession onCanGui(String id) {
        // Reads the session from CANgui's own SessionService by its UUID, so checks see what
        // CANgui holds rather than what the client reports.
        return canGui.getBean(cz.alvidor.eforce.cangui.service.SessionService.class).get(UUID.fromString(id));
    }

    String createLocal() throws Exception {
        // Switches to LOCAL mode and creates a session with no settings, returning the created
        // session's JSON.
        mvc.perform(put("/api/session/mode").contentType(MediaType.APPLICATION_JSON).content("\"LOCAL\"")).andExpect(status().isNoContent());
        return mvc.perform(post("/api/session").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
    }

    /**
     * A CANgui client of the session that queues the INCOMING messages it gets.
     */
    StompSession subscribe(Object id) throws Exception {
        // Connects over plain WebSocket to CANgui's /ws/session endpoint and waits at most five
        // seconds for the STOMP session; Jackson turns each frame body into a CanMessage.
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompSession stomp = client.connect("ws://" + address + "/ws/session", new StompSessionHandlerAdapter() {
        }).get(5, TimeUnit.SECONDS);
        stomp.subscribe("/session/" + id, new StompSessionHandlerAdapter() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return CanMessage.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                // Only INCOMING messages are queued, so messages of the other direction on the
                // same topic never satisfy the test's poll.
                if (((CanMessage) payload).getDirection() == CanMessage.Direction.INCOMING) received.add((CanMessage) payload);
            }
        });
        return stomp;
    }

    @Test
    void localSessionCarriesFramesBothWays() throws Exception {
        // Added to the session without OcarinaService.connect, so no connect commands end up in
        // written.
        Ocarina ocarina = new Ocarina(port);
        ocarina.setBus(1);
        sessionService.addOcarina(ocarina);
        String id = JsonPath.read(createLocal(), "$.id");
        // CANgui must know the session's id as soon as the client has created it.
        assertThat(onCanGui(id)).isNotNull();
        StompSession stomp = subscribe(id);

        // the device receives a frame; it is sent again until the client's STOMP session is up
        OcarinaPortListenerInterface listener = context.getBean(OcarinaPortListenerInterface.class);
        CanMessage incoming = null;
        // At most 20 tries that each wait 250 ms, so the loop gives up after about five seconds.
        for (int i = 0; i < 20 && incoming == null; i++) {
            // Length 8 is five leading bytes, the id 0x23, 0x01 (0x123) and one data byte 0x42,
            // all of which the asserts below expect back on bus 1.
            MockPorts.receive(listener, port, 'm', 8, 0, 0, 0, 0, 0, 0x23, 0x01, 0x42);
            incoming = received.poll(250, TimeUnit.MILLISECONDS);
        }
        listener.stopTasks();
        assertThat(incoming).isNotNull();
        assertThat(incoming.getBus()).isEqualTo(1);
        assertThat(incoming.getId()).isEqualTo(0x123);
        assertThat(incoming.getData()).containsExactly(0x42);
        // two devices' listener threads send at once
        CanMessage frame = incoming;
        // Two hundred sends run on parallel threads; the test only needs them all to finish
        // without an exception escaping forEach.
        IntStream.range(0, 200).parallel().forEach(i -> sessionService.send(frame));

        // No device is on bus 7, so this message is expected to be dropped, and only the bus 1
        // message may reach the port.
        stomp.send("/" + id, OcarinaServiceTest.message(CanMessage.Direction.OUTGOING, 7, CanMessage.MessageType.STD_MESSAGE, 5, 1));
        stomp.send("/" + id, OcarinaServiceTest.message(CanMessage.Direction.OUTGOING, 1, CanMessage.MessageType.STD_MESSAGE, 0x123, 1));
        // Polls for about five seconds at most, since the STOMP message reaches the port
        // asynchronously.
        for (int i = 0; i < 20 && written.isEmpty(); i++) Thread.sleep(250);
        // 'm', length 3 (2 id bytes + 1 data byte), id 0x123 as 0x23 ('#') and 0x01, then the zero
        // data byte.
        assertThat(written).containsExactly("m\3#\1\0");
    }

    @Test
    void sessionIsUpdatedKeptAliveAndStopped() throws Exception {
        String session = createLocal();
        String id = JsonPath.read(session, "$.id");
        mvc.perform(get("/api/session")).andExpect(jsonPath("$.id").value(id));
        // The session's own JSON, with public flipped to true, is sent back as the update.
        mvc.perform(put("/api/session").contentType(MediaType.APPLICATION_JSON).content(session
                .replace("\"public\":false", "\"public\":true"))).andExpect(status().isOk());
        assertThat(onCanGui(id).isPublic()).isTrue();
        // A second session is refused while one is running.
        mvc.perform(post("/api/session").contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isBadRequest());

        // Sleeps past the 2000 session timeout set on both sides, so the session can only still be
        // on CANgui if the client kept it alive.
        Thread.sleep(5000);
        assertThat(onCanGui(id)).isNotNull();
        mvc.perform(delete("/api/session")).andExpect(status().isNoContent());
        // Stopping again with no session running is a 400.
        mvc.perform(delete("/api/session")).andExpect(status().isBadRequest());
    }

    @Test
    void modeSwitchStopsTheSessionAndRemoteNeedsAUser() throws Exception {
        createLocal();
        Thread.sleep(1000);
        mvc.perform(get("/api/session/mode")).andExpect(content().string("\"LOCAL\""));
        // Switching to REMOTE stops the running session, so the next GET answers with an empty
        // body.
        mvc.perform(put("/api/session/mode").contentType(MediaType.APPLICATION_JSON).content("\"REMOTE\""));
        mvc.perform(get("/api/session")).andExpect(content().string(""));
        // In REMOTE mode the CANgui address is the remote one, here the same host and port as the
        // local one.
        mvc.perform(get("/api/address/cangui")).andExpect(content().string("\"http://" + address + "\""));
        // REMOTE sessions need a signed-in user, and none is attached to this request.
        mvc.perform(post("/api/session").contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isForbidden());
    }

    @Test
    void remoteSessionCarriesTheSignedInUsersToken() throws Exception {
        // An OAuth2 sign-in for alice under the registration id signin, the same id the authorized
        // client is saved under below.
        OAuth2AuthenticationToken alice = new OAuth2AuthenticationToken(new DefaultOAuth2User(AuthorityUtils.createAuthorityList("USER"),
                Map.of("email", "alice@example.com"), "email"), AuthorityUtils.createAuthorityList("USER"), "signin");
        // Valid for ten minutes, longer than the test runs.
        OAuth2AccessToken token = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "alice", Instant.now(), Instant.now().plusSeconds(600));
        // Saving the authorized client lets the client find alice's access token for its calls to
        // CANgui.
        context.getBean(OAuth2AuthorizedClientService.class).saveAuthorizedClient(new OAuth2AuthorizedClient(
                context.getBean(ClientRegistrationRepository.class).findByRegistrationId("signin"), "alice@example.com", token), alice);

        mvc.perform(get("/api/user").with(authentication(alice))).andExpect(jsonPath("$.email").value("alice@example.com"));
        // The session's owner is taken from the signed-in user.
        String id = JsonPath.read(mvc.perform(post("/api/session").with(authentication(alice)).contentType(MediaType.APPLICATION_JSON)
                .content("{}")).andExpect(status().isCreated()).andExpect(jsonPath("$.owner.email").value("alice@example.com"))
                .andReturn().getResponse().getContentAsString(), "$.id");
        Thread.sleep(5000);
        // After the wait the session is still on CANgui with alice as owner, which needs her token
        // on the client's calls.
        assertThat(onCanGui(id).getOwner().getEmail()).isEqualTo("alice@example.com");
    }

    @Test
    void shutdownStopsTheSessionAndDisconnectsDevices() throws Exception {
        Ocarina ocarina = new Ocarina(port);
        // Connected through OcarinaService, unlike in the other tests, so that shutdown has a real
        // connection to end.
        context.getBean(OcarinaService.class).connect(ocarina);
        sessionService.addOcarina(ocarina);
        createLocal();
        Thread.sleep(1000);
        // Called directly rather than by closing the context, which the other tests still share.
        sessionService.shutdownCallback();
        assertThat(sessionService.getSession()).isNull();
        // Shutdown also closes the device's port, besides stopping the session.
        verify(port).closePort();
    }
}
