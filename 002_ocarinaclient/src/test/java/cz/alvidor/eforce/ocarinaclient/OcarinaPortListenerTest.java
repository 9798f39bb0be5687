/*
 * Feeds raw byte records to an OcarinaPortListener built by hand with a mocked SessionService and
 * TaskScheduler, and checks the CanMessage it forwards or the Ocarina state it fills in. In these
 * tests a record is a letter, a length byte and that many bytes, and 0xAA pairs may stand between
 * records. The watchdog is the Runnable the listener schedules at a fixed rate in postConstruct. A
 * captor catches it so that a test can run it by hand.
 */
package cz.alvidor.eforce.ocarinaclient;

import static cz.alvidor.eforce.ocarinaclient.MockPorts.receive;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fazecast.jSerialComm.SerialPort;

import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;
import cz.alvidor.eforce.ocarinaclient.util.OcarinaPortListener;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.scheduling.TaskScheduler;

/**
 * Parsing of the device's records and the watchdog, as OcarinaPortListener does them.
 */
class OcarinaPortListenerTest {
    final SessionService service = mock(SessionService.class);
    final TaskScheduler scheduler = mock(TaskScheduler.class);
    /**
     * Its reads are not used here; records arrive through MockPorts.receive instead.
     */
    final SerialPort port = MockPorts.port("ttyACM0", new ArrayList<>(), 0);
    final Ocarina ocarina = new Ocarina(port);
    final OcarinaPortListener listener = new OcarinaPortListener();
    final ArgumentCaptor<Runnable> watchdog = ArgumentCaptor.forClass(Runnable.class);

    OcarinaPortListenerTest() {
        // Bus 3 lets the standard-frame test see that a parsed message takes the device's bus.
        ocarina.setBus(3);
        when(service.getOcarina("ttyACM0")).thenReturn(ocarina);
        // Every fixed-rate schedule call is captured, and the returned future is a bare mock.
        when(scheduler.scheduleAtFixedRate(watchdog.capture(), anyLong())).thenAnswer(i -> mock(ScheduledFuture.class));
        listener.setSessionService(service);
        listener.setScheduler(scheduler);
        // Called by hand, after the mocks are set, because no container runs it here; it is the
        // call that schedules the watchdog.
        listener.postConstruct();
    }

    /**
     * Fails unless send was called exactly once, and returns the message it got.
     */
    CanMessage sent() {
        ArgumentCaptor<CanMessage> message = ArgumentCaptor.forClass(CanMessage.class);
        verify(service).send(message.capture());
        return message.getValue();
    }

    @Test
    void standardFrameSplitAcrossEventsAfterSyncPairs() {
        // A record split over two events: nothing is sent until the rest arrives. Length 9 covers
        // five leading bytes, the id 0x23, 0x01 (low byte first, so 0x123) and the data 0xDE,
        // 0xAD.
        receive(listener, port, 0xAA, 0xAA, 'm', 9, 1, 2, 3, 4, 5, 0x23);
        verify(service, never()).send(any());
        receive(listener, port, 0x01, 0xDE, 0xAD, 0xAA, 0xAA);

        CanMessage message = sent();
        assertThat(message.getMessageType()).isEqualTo(CanMessage.MessageType.STD_MESSAGE);
        assertThat(message.getDirection()).isEqualTo(CanMessage.Direction.INCOMING);
        assertThat(message.getId()).isEqualTo(0x123);
        assertThat(message.getData()).containsExactly(0xDE, 0xAD);
        assertThat(message.getBus()).isEqualTo(3);
        assertThat(message.getTimeStamp()).isNotNull();
    }

    @Test
    void extendedFrameIsReadInStepAfterAFrameThatFailed() {
        // The first lookup returns null, so the first record throws, and the next record must
        // still be parsed from its own start.
        when(service.getOcarina("ttyACM0")).thenReturn(null, ocarina); // the ocarina joins after the first frame
        assertThatThrownBy(() -> receive(listener, port, 'm', 8, 0, 0, 0, 0, 0, 1, 0, 0x42));
        // Length 10 is five bytes, the 4-byte id 0x78, 0x56, 0x34, 0x12 read low byte first as
        // 0x12345678, and one data byte.
        receive(listener, port, 'M', 10, 0, 0, 0, 0, 0, 0x78, 0x56, 0x34, 0x12, 0x7F);
        assertThat(sent().getId()).isEqualTo(0x12345678);
    }

    @Test
    void errorFrameMapsItsErrorType() {
        // The error frame's single data byte, 0x30, is expected to arrive mapped to 0xF9.
        receive(listener, port, 'E', 8, 0, 0, 0, 0, 0, 0, 0, 0x30);
        CanMessage message = sent();
        assertThat(message.getMessageType()).isEqualTo(CanMessage.MessageType.ERROR_FRAME);
        assertThat(message.getData()).containsExactly(0xF9);
    }

    @Test
    void errorFlagsAndUnsignedVersion() {
        // Two records in one event; the error flag bytes 0b11100001 and 1 are expected to give
        // these five messages in this order.
        receive(listener, port, 'e', 2, 0b11100001, 1, 'v', 4, 2, 0xA0, 4, 0xFF);
        assertThat(ocarina.getErrors()).containsExactly("Device USB IN buffer overflow", "Command not recognized",
                "Attempted to TX before initializing CAN (bitrate)", "Command expected different TLV (data length)",
                "TLV was too long (over safety limit)");
        // 0xA0 and 0xFF are negative as Java bytes, so these checks show the fields are read
        // unsigned.
        assertThat(ocarina.getVersion().getSoftware()).isEqualTo(0xA0);
        assertThat(ocarina.getVersion().getPcb()).isEqualTo(0xFF);
    }

    @Test
    void watchdogDropsAQuietPort() {
        receive(listener, port, 0xAA, 0xAA);
        // Each of these runs follows fresh data, so the port is kept.
        watchdog.getValue().run();
        receive(listener, port, 0xAA, 0xAA);
        watchdog.getValue().run();
        verify(port, never()).closePort();

        // No data since the previous run, so the device is removed from the session and its port
        // closed.
        watchdog.getValue().run();
        verify(service).removeOcarina(ocarina);
        verify(port).closePort();
    }
}
