/*
 * Reads framed records from one serial device, reassembles them across arbitrary read chunks and
 * turns them into CAN messages, error lists or version data for the session service. The serial
 * library calls serialEvent with each available chunk; processData appends it to a ring buffer and
 * parses records made of a type byte, a length byte and a body. A watchdog scheduled after
 * construction drops the device from the session and closes its port when a whole read-timeout
 * period passes without data. As a prototype bean, each port gets its own instance with its own
 * buffer and parser state.
 */
package cz.alvidor.eforce.ocarinaclient.util;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.model.Ocarina;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OcarinaPortListener implements OcarinaPortListenerInterface {
    private final static Logger logger = LoggerFactory.getLogger(OcarinaPortListener.class);
    private SessionService service; // @Autowired
    private volatile SerialPort port;
    /**
     * Grows as needed, so a chunk larger than 512 bytes is still accepted.
     */
    private ByteBuffer buffer = new ByteBuffer(512);
    private char recordType;
    private byte recordLength;
    /**
     * Bytes needed before the next parse step can run: 2 for a header, recordLength for a body.
     */
    private int minSize = 2;
    private State state = State.HEADER;
    @Value("${ocarina.read-timeout}")
    private int readTimeout;
    private TaskScheduler scheduler;
    private ScheduledFuture<?> checkIfAliveTask;
    /**
     * Starts true so the first watchdog tick passes before any data has arrived.
     */
    private volatile boolean received = true;

    @Override
    public void stopTasks() {
        this.checkIfAliveTask.cancel(true);
    }

    @PostConstruct
    public void postConstruct() {
        // Runs every readTimeout milliseconds; each tick clears the flag that serialEvent sets, so
        // the device is dropped only after a full period with no data. If no data ever arrived,
        // port is still null and only the task is cancelled.
        this.checkIfAliveTask = scheduler.scheduleAtFixedRate(() -> {
            if (!received) {
                if (port != null) {
                    service.removeOcarina(service.getOcarina(port.getSystemPortName()));
                    port.closePort();
                }
                stopTasks();
            }
            received = false;
        }, readTimeout);
    }

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent serialPortEvent) {
        SerialPort port = serialPortEvent.getSerialPort();
        // bytesAvailable is read once, so bytes arriving during the read wait for the next event.
        byte[] newData = new byte[port.bytesAvailable()];
        port.readBytes(newData, newData.length);
        this.received = true;
        // Remembered from the first event because the watchdog and the record handlers look the
        // device up by its system port name.
        if (this.port == null) this.port = port;
        processData(newData);
    }

    @Async
    public synchronized void processData(byte[] newData) {
        buffer.write(newData);
        // Loops while enough bytes are buffered for the current step, so one chunk can complete
        // several records and a partial record waits for the next chunk.
        while (buffer.getSize() >= minSize) {
            switch (state) {
                case BODY:
                    byte[] body = buffer.read(recordLength);
                    // The next header is expected even when handling this record throws.
                    minSize = 2;
                    state = State.HEADER;
                    switch (recordType) {
                        case 'M':
                        case 'm':
                        case 'E':
                            service.send(processMessage(recordType, body));
                            break;
                        case 'e':
                            List<String> errors = new ArrayList<>();
                            // Error report: bits of body[0], counted from the lowest, and bit 0 of
                            // body[1] each add one message.
                            if (DataHelper.getBitFromByte(body[0], 0) == 1)
                                errors.add("Device USB IN buffer overflow");
                            if (DataHelper.getBitFromByte(body[0], 1) == 1)
                                errors.add("Device USB OUT buffer overflow");
                            if (DataHelper.getBitFromByte(body[0], 2) == 1)
                                errors.add("Device CAN RX buffer overflow");
                            if (DataHelper.getBitFromByte(body[0], 3) == 1)
                                errors.add("Device CAN TN buffer overflow");
                            if (DataHelper.getBitFromByte(body[0], 4) == 1)
                                errors.add("Invalid message TX requested");
                            if (DataHelper.getBitFromByte(body[0], 5) == 1)
                                errors.add("Command not recognized");
                            if (DataHelper.getBitFromByte(body[0], 6) == 1)
                                errors.add("Attempted to TX before initializing CAN (bitrate)");
                            if (DataHelper.getBitFromByte(body[0], 7) == 1)
                                errors.add("Command expected different TLV (data length)");
                            if (DataHelper.getBitFromByte(body[1], 0) == 1)
                                errors.add("TLV was too long (over safety limit)");
                            service.getOcarina(port.getSystemPortName()).setErrors(errors);
                            break;
                        case 'v':
                            Ocarina.Version version = new Ocarina.Version();
                            // Version bytes are read unsigned, so values of 0x80 and above stay
                            // positive.
                            version.setProtocol(body[0] & 0xFF);
                            version.setSoftware(body[1] & 0xFF);
                            version.setHardware(body[2] & 0xFF);
                            version.setPcb(body[3] & 0xFF);
                            service.getOcarina(port.getSystemPortName()).setVersion(version);
                            break;
                        default:
                            break;
                    }
                    break;
                case HEADER:
                    // Example: the bytes 'v', 4 set type 'v' and length 4, and the next four bytes
                    // then form the version body.
                    recordType = (char) buffer.read();
                    recordLength = buffer.read();
                    // A length byte of zero, or of 0x80 and above since the byte is signed, leaves
                    // the parser in HEADER, so the record has no body and the next two bytes are
                    // read as a header.
                    if (recordLength > 0) {
                        minSize = recordLength;
                        state = State.BODY;
                    }
                    break;
            }
        }
    }

    private CanMessage processMessage(char recordType, byte[] data) {
        CanMessage out = new CanMessage();
        out.setTimeStamp(new Date());
        out.setDirection(CanMessage.Direction.INCOMING);
        // Body layout used here: five leading bytes, then the CAN ID in little-endian order with
        // the length given by the message type, then the payload to the end.
        CanMessage.MessageType type = CanMessage.MessageType.getById(recordType);
        out.setMessageType(type);
        if (type != CanMessage.MessageType.ERROR_FRAME) {
            byte[] messageData = new byte[data.length - 5 - type.getIdLen()];
            System.arraycopy(data, 5 + type.getIdLen(), messageData, 0, messageData.length);
            out.setData(messageData);
        } else {
            // The high nibble of byte 7 selects the one-byte error code; for example 0x35 gives 3
            // and thus 0xF9, and any value not listed, including 0, gives 0xE0.
            int errorType = DataHelper.getBitsFromByte(data[7], 4, 4);
            byte error;
            switch (errorType) {
                case 1:
                    error = (byte) 0xA0;
                    break;
                case 2:
                    error = 0x60;
                    break;
                case 3:
                    error = (byte) 0xF9;
                    break;
                case 4:
                case 5:
                    error = 0x20;
                    break;
                case 6:
                    error = (byte) 0xE8;
                    break;
                default:
                    error = (byte) 0xE0;
                    break;
            }
            out.setData(new byte[]{error});
        }
        byte[] idData = new byte[type.getIdLen()];
        System.arraycopy(data, 5, idData, 0, idData.length);
        out.setId((int) DataHelper.byteArrayToInt(idData));
        // The bus comes from the device record in the session, not from the received bytes.
        out.setBus(service.getOcarina(port.getSystemPortName()).getBus());
        return out;
    }

    /**
     * Exceptions from the serial library, or thrown while handling a record, are only logged. The
     * library then stops listening on the port, so the watchdog drops it.
     */
    @Override
    public void catchException(Exception e) {
        logger.info("Exception received of type: {}", e.getClass());
        // Compares exact classes, so subclasses of the timeout exception are not logged as a
        // timeout.
        if (e.getClass() == SerialPortTimeoutException.class) {
            logger.info("Timeout");
        }
    }

    @Autowired
    public void setSessionService(@Lazy SessionService service) {
        this.service = service;
    }

    @Autowired
    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * The parser alternates between these: a header with a positive length switches to BODY, and
     * reading a body always returns to HEADER.
     */
    public enum State {
        HEADER, BODY;
    }
}
