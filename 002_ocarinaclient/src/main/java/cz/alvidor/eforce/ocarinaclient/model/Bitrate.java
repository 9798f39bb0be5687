/*
 * Lists selectable bus bitrates, each pairing the code byte OcarinaService sends to select it with
 * its rate in kbit/s.
 */
package cz.alvidor.eforce.ocarinaclient.model;

public enum Bitrate {
    UNKNOWN(0, -1),
    BR_10kbs(1, 10),
    BR_20kbs(2, 20),
    BR_50kbs(3, 50),
    BR_100kbs(4, 100),
    BR_125kbs(5, 125),
    BR_250kbs(6, 250),
    BR_500kbs(7, 500),
    BR_800kbs(8, 800),
    BR_1000kbs(9, 1000);

    private final int code;
    private final int value;

    Bitrate(int code, int value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Only UNKNOWN has value -1, so it prints "Automatic"; BR_125kbs prints "125 kbps".
        return value != -1 ? value + " kbps" : "Automatic";
    }

}
