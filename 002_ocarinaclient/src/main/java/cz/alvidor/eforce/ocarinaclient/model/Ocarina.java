/*
 * Holds the state of one device reached over a serial port: the port, its assigned bus number, the
 * bitrate and mode flags last set through OcarinaService, a list of error strings and the nested
 * version numbers. The port is marked @JsonIgnore, so Jackson serializes everything else but skips
 * the serial handle.
 */
package cz.alvidor.eforce.ocarinaclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;

public class Ocarina {
    /**
     * Null until assigned; SessionService finds a device by this value, and
     * OcarinaService.sendMessage rejects any message whose bus differs from it.
     */
    private Integer bus;
    @JsonIgnore
    private SerialPort port;
    /**
     * Starts as UNKNOWN, which OcarinaService.setBitrate turns into the automatic command rather
     * than a coded rate.
     */
    private Bitrate bitrate = Bitrate.UNKNOWN;
    private boolean forwarding = false;
    /**
     * The mode flags start with silent on and loopback and forwarding off; the enable methods in
     * OcarinaService set them before sending the matching command.
     */
    private boolean silent = true;
    private boolean loopback = false;

    private List<String> errors = new ArrayList<>(0);
    private Version version = new Version();

    public Ocarina(SerialPort port) {
        this.port = port;
    }

    public Integer getBus() {
        return bus;
    }

    public void setBus(Integer bus) {
        this.bus = bus;
    }

    public SerialPort getPort() {
        return port;
    }

    public void setPort(SerialPort port) {
        this.port = port;
    }

    public Bitrate getBitrate() {
        return bitrate;
    }

    public void setBitrate(Bitrate bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isForwarding() {
        return forwarding;
    }

    public void setForwarding(boolean forwarding) {
        this.forwarding = forwarding;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isLoopback() {
        return loopback;
    }

    public void setLoopback(boolean loopback) {
        this.loopback = loopback;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Four version numbers, each null until set.
     */
    public static class Version {
        private Integer protocol;
        private Integer software;
        private Integer hardware;
        private Integer pcb;

        public Version() {
        }

        public Integer getProtocol() {
            return protocol;
        }

        public Integer getSoftware() {
            return software;
        }

        public Integer getHardware() {
            return hardware;
        }

        public Integer getPcb() {
            return pcb;
        }

        public void setProtocol(Integer protocol) {
            this.protocol = protocol;
        }

        public void setSoftware(Integer software) {
            this.software = software;
        }

        public void setHardware(Integer hardware) {
            this.hardware = hardware;
        }

        public void setPcb(Integer pcb) {
            this.pcb = pcb;
        }
    }

}
