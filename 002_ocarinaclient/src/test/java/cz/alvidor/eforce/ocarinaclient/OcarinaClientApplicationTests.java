/*
 * Boots the whole client with SerialPort.getCommPorts stubbed to return two mocked devices, drives
 * the /api endpoints through MockMvc, and checks what reaches the ports. ttyACM0 answers every
 * read with 0xAA and connects. ttyACM1 answers with 0x00 and is expected to fail with "Failed to
 * sync". Both mocks log into the one written list, so asserts on it cover both devices in call
 * order. Each test disconnects ttyACM0 afterwards, because the Spring context and its spied
 * SessionService are kept across tests.
 */
package cz.alvidor.eforce.ocarinaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fazecast.jSerialComm.SerialPort;

import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Start, and the device endpoints through OcarinaController and OcarinaService, with mocked ports.
 */
@SpringBootTest(properties = "ocarina.sync-timeout=300")
@AutoConfigureMockMvc
class OcarinaClientApplicationTests {

    @Autowired
    MockMvc mvc;
    /**
     * A spy keeps the real session bean working while letting the test check the order of its
     * calls against the port's writes.
     */
    @SpyBean
    SessionService sessionService;

    /**
     * Collects the writes of both ports as ISO-8859-1 strings, so a command reads as its letter
     * followed by its raw bytes, e.g. "r\0".
     */
    final List<String> written = new CopyOnWriteArrayList<>();
    final SerialPort synced = MockPorts.port("ttyACM0", written, 0xAA);
    final SerialPort silent = MockPorts.port("ttyACM1", written, 0x00);
    /**
     * Static mocks are bound to the test's thread; this one must be closed after each test, or
     * Mockito refuses to register the next one.
     */
    final MockedStatic<SerialPort> ports = mockStatic(SerialPort.class);

    OcarinaClientApplicationTests() {
        // The stub is set in the constructor, which JUnit runs anew for each test, so every test
        // sees fresh port mocks and an empty written list.
        ports.when(SerialPort::getCommPorts).thenReturn(new SerialPort[]{synced, silent});
    }

    @AfterEach
    void close() throws Exception {
        // Disconnects ttyACM0 so the next test can connect it again; the result is not checked, as
        // some tests never connected it.
        mvc.perform(delete("/api/ocarina/ttyACM0"));
        ports.close();
    }

    @Test
    void startsAndAnswersUser() throws Exception {
        // With nobody signed in, the user endpoint answers 200 with an empty body.
        mvc.perform(get("/api/user")).andExpect(status().isOk()).andExpect(content().string(""));
        mvc.perform(get("/")).andExpect(forwardedUrl("index.html"));
    }

    @Test
    void listsAndConnectsOcarinas() throws Exception {
        mvc.perform(get("/api/ocarina/available")).andExpect(content().json("[\"ttyACM0\",\"ttyACM1\"]"));
        mvc.perform(post("/api/ocarina/ttyACM0")).andExpect(status().isOk())
                .andExpect(jsonPath("$.ttyACM0.forwarding").value(true));
        // Connecting writes exactly these four commands in this order, and the silent port has
        // been sent nothing yet.
        assertThat(written).containsExactly("r\0", "v\0", "e\0", "F\0");
        // the device's replies find the ocarina in the session
        InOrder order = inOrder(sessionService, synced);
        // The ocarina must be in the session before the version query goes out, because the
        // listener looks the device up by its port name when the reply arrives.
        order.verify(sessionService).addOcarina(any());
        order.verify(synced).writeBytes(argThat(b -> b[0] == 'v'), anyInt());
        mvc.perform(get("/api/ocarina")).andExpect(jsonPath("$.ttyACM0.silent").value(true));

        mvc.perform(post("/api/ocarina/ttyACM7")).andExpect(status().isNotFound());
        // The silent port never answers with a sync, so connecting it fails with 400 and the port
        // is closed again.
        mvc.perform(post("/api/ocarina/ttyACM1")).andExpect(status().isBadRequest())
                .andExpect(r -> assertThat(r.getResolvedException()).hasMessageContaining("Failed to sync"));
        verify(silent).closePort();
    }

    @Test
    void settingsAndQueriesReachTheDevice() throws Exception {
        mvc.perform(post("/api/ocarina/ttyACM0"));
        // Drops the connect commands so that only the writes of the calls below are compared.
        written.clear();
        mvc.perform(put("/api/ocarina/ttyACM0/bus").contentType(MediaType.APPLICATION_JSON).content("1"))
                .andExpect(jsonPath("$.bus").value(1));
        mvc.perform(put("/api/ocarina/ttyACM0/bitrate").contentType(MediaType.APPLICATION_JSON).content("\"BR_500kbs\""))
                .andExpect(jsonPath("$.bitrate").value("BR_500kbs"));
        // An unknown bitrate name is expected to write nothing; its status is not checked.
        mvc.perform(put("/api/ocarina/ttyACM0/bitrate").contentType(MediaType.APPLICATION_JSON).content("\"UNKNOWN\""));
        mvc.perform(put("/api/ocarina/ttyACM0/loopback").contentType(MediaType.APPLICATION_JSON).content("true"))
                .andExpect(jsonPath("$.loopback").value(true));
        mvc.perform(put("/api/ocarina/ttyACM0/silent").contentType(MediaType.APPLICATION_JSON).content("false"))
                .andExpect(jsonPath("$.silent").value(false));
        for (String query : new String[]{"errors", "version", "config", "counters"}) {
            mvc.perform(get("/api/ocarina/ttyACM0/" + query)).andExpect(status().isOk());
        }
        mvc.perform(delete("/api/ocarina/ttyACM0/counters")).andExpect(status().isOk());
        // Nine writes in all: the four queries and the counter reset give the last five (e, v, g,
        // c, C), so the settings calls above give the first four.
        assertThat(written).containsExactly("b\1\7", "a\0", "L\0", "s\0", "e\0", "v\0", "g\0", "c\0", "C\0");
        // ttyACM1 was never connected, so a query to it finds no device.
        mvc.perform(get("/api/ocarina/ttyACM1/errors")).andExpect(status().isNotFound());
    }

    @Test
    void disconnectsOcarina() throws Exception {
        mvc.perform(post("/api/ocarina/ttyACM0"));
        // With the only device gone, the remaining ocarinas come back as an empty JSON object.
        mvc.perform(delete("/api/ocarina/ttyACM0")).andExpect(content().json("{}"));
        assertThat(written).endsWith("f\0");
        verify(synced).closePort();
    }
}
