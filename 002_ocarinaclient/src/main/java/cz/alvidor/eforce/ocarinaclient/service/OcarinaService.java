/*
 * Finds serial ports whose description contains "Ocarina IV", synchronizes with them and writes
 * command and CAN message frames to them. connect must come first: it opens the port, sends 'r',
 * waits for 24 consecutive 0xAA bytes, then attaches a data listener bean kept per port name;
 * disconnect turns forwarding off, stops that listener's tasks and closes the port. Every frame
 * written is a code byte, a payload length and the payload. The mode and bitrate setters record
 * the requested value on the Ocarina before sending.
 */
package cz.alvidor.eforce.ocarinaclient.service;

import com.fazecast.jSerialComm.SerialPort;

import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;
import cz.alvidor.eforce.ocarinaclient.model.Bitrate;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.util.DataHelper;
import cz.alvidor.eforce.ocarinaclient.util.OcarinaPortListenerInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class OcarinaService {

    private static final Logger logger = LoggerFactory.getLogger(OcarinaService.class);

    private ApplicationContext appContext;

    /**
     * Both timeouts are in milliseconds: readTimeout bounds each blocking read, syncTimeout the
     * whole sync in connect.
     */
    @Value("${ocarina.read-timeout}")
    private int readTimeout;

    @Value("${ocarina.sync-timeout}")
    private int syncTimeout;

    private Map<String, OcarinaPortListenerInterface> listeners = new HashMap<>();

    public OcarinaService() {
    }

    public Stream<SerialPort> getConnectedOcarinasStream() {
        return Arrays.stream(SerialPort.getCommPorts())
                .filter(p -> p.getPortDescription().contains("Ocarina IV"));
    }

    /**
     * Each call wraps the port in a new Ocarina with default state (no bus, UNKNOWN bitrate);
     * returns null if no attached device has that name.
     */
    public Ocarina getOcarinaBySystemPortName(String portName) {
        SerialPort port = getConnectedOcarinasStream()
                .filter(p -> p.getSystemPortName().equals(portName))
                .findFirst().orElse(null);
        return port == null ? null : new Ocarina(port);
    }

    private void sendMessage(Ocarina ocarina, byte[] message) {
        ocarina.getPort().writeBytes(message, message.length);
    }

    /**
     * Checks run in order and each throws InvalidDataException before any byte is written, so a
     * rejected message leaves the port untouched.
     */
    public void sendMessage(Ocarina ocarina, CanMessage message) {
        if (ocarina == null) {
            throw InvalidDataException.create("Ocarina cannot be NULL");
        }
        CanMessage.MessageType type = message.getMessageType();
        if (message.getDirection() != CanMessage.Direction.OUTGOING) {
            throw InvalidDataException.create("Can only send outgoing messages");
        }
        if (!message.getBus().equals(ocarina.getBus())) {
            throw InvalidDataException.create("Message Bus ID differs from Ocarina Bus ID");
        }
        if (type != CanMessage.MessageType.STD_MESSAGE && type != CanMessage.MessageType.EXT_MESSAGE) {
            throw InvalidDataException.create("Only messages with STD or EXT ID allowed");
        }
        if (message.getId() < 0) {
            throw InvalidDataException.create("Message ID < 0");
        }
        if (message.getData().length > 8) {
            throw InvalidDataException.create("Data length > 8");
        }
        if (message.getId() > type.getMaxId()) {
            throw InvalidDataException.create(type + " ID > " + type.getMaxId());
        }

        // Frame: byte 0 is the type's device code, byte 1 the count of bytes after the header,
        // then the ID in getIdLen bytes, then the payload. With an ID length of n and 3 data
        // bytes, byte 1 is n + 3 and the frame is n + 5 bytes long.
        byte[] data = new byte[2 + type.getIdLen() + message.getData().length];
        data[0] = (byte) type.getOcarinaId();
        data[1] = (byte) (message.getData().length + type.getIdLen());
        System.arraycopy(DataHelper.intToByteArray(message.getId(), type.getIdLen()), 0, data, 2, type.getIdLen());
        System.arraycopy(message.getData(), 0, data, 2 + type.getIdLen(), message.getData().length);
        sendMessage(ocarina, data);
    }

    /**
     * The second byte stays 0, so the letter goes out as a frame with an empty payload.
     */
    private void sendOneCharMessage(Ocarina ocarina, char c) {
        byte[] message = new byte[2];
        message[0] = (byte) c;
        sendMessage(ocarina, message);
    }

    /**
     * Forwarding is switched off while the port is still open, then the listener's tasks stop
     * before the port closes.
     */
    public void disconnect(Ocarina ocarina) {
        enableReceivedDataForwarding(ocarina, false);
        SerialPort port = ocarina.getPort();
        listeners.get(port.getSystemPortName()).stopTasks();
        port.closePort();
    }

    public void connect(Ocarina ocarina) throws InvalidDataException {
        SerialPort port = ocarina.getPort();
        if (port.openPort()) {
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, readTimeout, 0);
            sendOneCharMessage(ocarina, 'r');

            byte[] buffer = new byte[1];
            // Each read blocks for at most readTimeout ms and the deadline is checked only between
            // reads, so sync can overrun it by up to that much.
            long timeOfTimeout = System.currentTimeMillis() + syncTimeout;

            // count is the current run of consecutive 0xAA bytes and any other byte resets it;
            // maxCount keeps the longest run for the failure message. Reading AA AA 01 AA leaves
            // count 1 and maxCount 2.
            int count = 0;
            int maxCount = 0;
            while (System.currentTimeMillis() < timeOfTimeout) {
                if (port.readBytes(buffer, 1) == 1) {
                    if (buffer[0] == (byte) 0xAA) {
                        count++;
                        if (count > maxCount) {
                            maxCount = count;
                        }
                    } else {
                        count = 0;
                    }

                    // The check runs after every byte, so sync succeeds as soon as the 24th
                    // consecutive 0xAA arrives.
                    if (count == 24) {
                        logger.info("Successfully synced with Ocarina {}", ocarina.getPort().getSystemPortName());
                        // The listener is fetched from the Spring context, attached to the port to
                        // receive its data, and stored under the port name so disconnect can stop
                        // its tasks.
                        OcarinaPortListenerInterface listener = appContext.getBean(OcarinaPortListenerInterface.class);
                        port.addDataListener(listener);
                        listeners.put(port.getSystemPortName(), listener);
                        return;
                    }
                } else {
                    logger.warn("Read timeout on port {} during sync.", port.getSystemPortName());
                }
            }
            port.closePort();
            throw new InvalidDataException("Failed to sync with Ocarina - max 0xAA reads == " + maxCount);
        } else {
            throw new InvalidDataException("Failed to open Ocarina port - Port is unavailable");
        }
    }

    /**
     * The value is stored before sending. UNKNOWN sends 'a'; any other rate sends 'b' with a
     * one-byte payload holding its code, so BR_500kbs writes 'b', 1, 7.
     */
    public void setBitrate(Ocarina ocarina, Bitrate bitrate) {
        ocarina.setBitrate(bitrate);
        if (bitrate != Bitrate.UNKNOWN) {
            byte[] message = new byte[3];
            message[0] = 'b';
            message[1] = 0x1;
            message[2] = (byte) bitrate.getCode();
            sendMessage(ocarina, message);
        } else {
            sendOneCharMessage(ocarina, 'a');
        }
    }

    /**
     * The query methods only write a letter; nothing is read here, so any reply arrives through
     * the port's data listener attached in connect.
     */
    public void queryErrorFlags(Ocarina ocarina) {
        sendOneCharMessage(ocarina, 'e');
    }

    public void queryVersion(Ocarina ocarina) {
        sendOneCharMessage(ocarina, 'v');
    }

    public void queryConfig(Ocarina ocarina) {
        sendOneCharMessage(ocarina, 'g');
    }

    public void queryCounters(Ocarina ocarina) {
        sendOneCharMessage(ocarina, 'c');
    }

    public void resetCounters(Ocarina ocarina) {
        sendOneCharMessage(ocarina, 'C');
    }

    /**
     * An uppercase letter enables a mode and the lowercase one disables it, here and in the
     * loopback and forwarding methods.
     */
    public void enableSilentMode(Ocarina ocarina, boolean enabled) {
        ocarina.setSilent(enabled);
        if (enabled) {
            sendOneCharMessage(ocarina, 'S');
        } else {
            sendOneCharMessage(ocarina, 's');
        }
    }

    public void enableLoopbackMode(Ocarina ocarina, boolean enabled) {
        ocarina.setLoopback(enabled);
        if (enabled) {
            sendOneCharMessage(ocarina, 'L');
        } else {
            sendOneCharMessage(ocarina, 'l');
        }
    }

    public void enableReceivedDataForwarding(Ocarina ocarina, boolean enabled) {
        ocarina.setForwarding(enabled);
        if (enabled) {
            sendOneCharMessage(ocarina, 'F');
        } else {
            sendOneCharMessage(ocarina, 'f');
        }
    }

    @Autowired
    public void setAppContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }
}
