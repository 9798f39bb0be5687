/*
 * A serial data listener that also lets its owner cancel its scheduled background tasks.
 */
package cz.alvidor.eforce.ocarinaclient.util;

import com.fazecast.jSerialComm.SerialPortDataListenerWithExceptions;

public interface OcarinaPortListenerInterface extends SerialPortDataListenerWithExceptions {
    void stopTasks();
}
