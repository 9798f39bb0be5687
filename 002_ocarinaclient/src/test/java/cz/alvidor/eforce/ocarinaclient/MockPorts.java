package cz.alvidor.eforce.ocarinaclient;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Mocked serial ports of Ocarina IV devices for the tests.
 */
class MockPorts {

    /**
     * A port that opens, keeps every write as a string of its bytes in written, and answers each
     * read with the given byte.
     */
    static SerialPort port(String name, List<String> written, int readByte) {
        SerialPort port = mock(SerialPort.class);
        doReturn(name).when(port).getSystemPortName();
        doReturn("Ocarina IV").when(port).getPortDescription();
        doReturn(true).when(port).openPort();
        doReturn(true).when(port).addDataListener(any());
        doAnswer(i -> {
            written.add(new String((byte[]) i.getArgument(0), 0, i.getArgument(1), StandardCharsets.ISO_8859_1));
            return i.getArgument(1);
        }).when(port).writeBytes(any(), anyInt());
        doAnswer(i -> {
            ((byte[]) i.getArgument(0))[0] = (byte) readByte;
            return 1;
        }).when(port).readBytes(any(), anyInt());
        return port;
    }

    /**
     * Hands the bytes to the listener as one data event of the port.
     */
    static void receive(SerialPortDataListener listener, SerialPort port, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        doReturn(data.length).when(port).bytesAvailable();
        doAnswer(i -> {
            System.arraycopy(data, 0, i.getArgument(0), 0, data.length);
            return data.length;
        }).when(port).readBytes(any(), anyInt());
        listener.serialEvent(new SerialPortEvent(port, SerialPort.LISTENING_EVENT_DATA_AVAILABLE));
    }
}
