/*
 * Calls OcarinaService.sendMessage directly on an Ocarina over a mocked port on bus 1. It checks
 * both the bytes written and the messages refused with InvalidDataException.
 */
package cz.alvidor.eforce.ocarinaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage.Direction;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage.MessageType;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.service.OcarinaService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The checks and framing of OcarinaService.sendMessage.
 */
class OcarinaServiceTest {
    final List<String> written = new ArrayList<>();
    final Ocarina ocarina = new Ocarina(MockPorts.port("ttyACM0", written, 0));
    final OcarinaService service = new OcarinaService();

    OcarinaServiceTest() {
        ocarina.setBus(1);
    }

    static CanMessage message(Direction direction, int bus, MessageType type, int id, int dataLength) {
        CanMessage message = new CanMessage();
        message.setDirection(direction);
        message.setBus(bus);
        message.setMessageType(type);
        message.setId(id);
        message.setData(new byte[dataLength]);
        return message;
    }

    @Test
    void framesStandardAndExtendedMessages() {
        // 0x7FF is the largest id a standard frame takes; 0x800 is refused below.
        CanMessage standard = message(Direction.OUTGOING, 1, MessageType.STD_MESSAGE, 0x7FF, 2);
        standard.setData(new byte[]{0x41, 0x42});
        service.sendMessage(ocarina, standard);
        service.sendMessage(ocarina, message(Direction.OUTGOING, 1, MessageType.EXT_MESSAGE, 0x1FFFFFFF, 0));
        // Standard: 'm', length 4 (2 id bytes + 2 data bytes), id 0x7FF low byte first as 0xFF
        // 0x07, then 'A' 'B'. Extended: 'M', length 4 for the id bytes 0xFF 0xFF 0xFF 0x1F, and no
        // data.
        assertThat(written).containsExactly("m\4\u00FF\7AB", "M\4\u00FF\u00FF\u00FF\u001F");
    }

    @Test
    void refusesWhatBreaksARule() {
        // In turn: an INCOMING message, bus 7 while the device is on bus 1, an error frame, a
        // negative id, nine data bytes, a standard id over 0x7FF and an extended id over
        // 0x1FFFFFFF.
        for (CanMessage wrong : new CanMessage[]{
                message(Direction.INCOMING, 1, MessageType.STD_MESSAGE, 1, 0),
                message(Direction.OUTGOING, 7, MessageType.STD_MESSAGE, 1, 0),
                message(Direction.OUTGOING, 1, MessageType.ERROR_FRAME, 1, 0),
                message(Direction.OUTGOING, 1, MessageType.STD_MESSAGE, -1, 0),
                message(Direction.OUTGOING, 1, MessageType.STD_MESSAGE, 1, 9),
                message(Direction.OUTGOING, 1, MessageType.STD_MESSAGE, 0x800, 0),
                message(Direction.OUTGOING, 1, MessageType.EXT_MESSAGE, 0x20000000, 0)}) {
            assertThatThrownBy(() -> service.sendMessage(ocarina, wrong)).isInstanceOf(InvalidDataException.class);
        }
        assertThatThrownBy(() -> service.sendMessage(null, message(Direction.OUTGOING, 1, MessageType.STD_MESSAGE, 1, 0)))
                .isInstanceOf(InvalidDataException.class);
        // Every refusal happens before anything is written to the port.
        assertThat(written).isEmpty();
    }
}
