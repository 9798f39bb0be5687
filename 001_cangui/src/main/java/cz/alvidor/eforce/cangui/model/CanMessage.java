package cz.alvidor.eforce.cangui.model;

import java.util.Date;

/**
 * One CAN frame relayed through a session. The server only stamps its time and passes every
 * other field on unchanged.
 */
public class CanMessage {
    private int id;
    private Integer bus;
    private byte[] data;
    private Direction direction;
    private MessageType messageType;
    private Date timeStamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getBus() {
        return bus;
    }

    public void setBus(Integer bus) {
        this.bus = bus;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * INCOMING frames were received by a device, OUTGOING ones are to be sent by it.
     */
    public enum Direction {
        INCOMING,
        OUTGOING
    }

    public enum MessageType {
        STD_MESSAGE,
        EXT_MESSAGE,
        ERROR_FRAME
    }
}
