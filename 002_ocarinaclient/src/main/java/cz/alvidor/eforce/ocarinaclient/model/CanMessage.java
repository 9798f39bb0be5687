package cz.alvidor.eforce.ocarinaclient.model;

import java.util.Date;

/**
 * One CAN frame, received by a device (INCOMING) or to be sent by it (OUTGOING).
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

    public enum Direction {
        INCOMING,
        OUTGOING
    }

    /**
     * Each type keeps the byte that marks it in the device's records, and the length and the
     * largest value of its ID: 11 bits in 2 bytes for a standard ID, 29 bits in 4 for an extended
     * one. An error frame is laid out like a standard frame.
     */
    public enum MessageType {
        STD_MESSAGE('m', 2, 0x7FF),
        EXT_MESSAGE('M', 4, 0x1FFFFFFF),
        ERROR_FRAME('E', 2, 0x7FF);

        private final char ocarinaId;
        private final int idLen;
        private final int maxId;

        MessageType(char ocarinaId, int idLen, int maxId) {
            this.ocarinaId = ocarinaId;
            this.idLen = idLen;
            this.maxId = maxId;
        }

        /**
         * @param ocarinaId type byte of a device record
         * @return the matching type, or null for any other byte
         */
        public static MessageType getById(char ocarinaId) {
            for (MessageType type : values()) {
                if (type.ocarinaId == ocarinaId) return type;
            }
            return null;
        }

        public char getOcarinaId() {
            return ocarinaId;
        }

        public int getIdLen() {
            return idLen;
        }

        public int getMaxId() {
            return maxId;
        }
    }
}
