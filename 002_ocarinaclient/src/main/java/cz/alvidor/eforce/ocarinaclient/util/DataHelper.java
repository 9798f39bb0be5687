/*
 * Converts between unsigned integers, little-endian byte arrays and hex strings, and extracts bit
 * fields from single bytes. Every conversion puts the least significant byte first, so the hex
 * helpers round-trip with each other.
 */
package cz.alvidor.eforce.ocarinaclient.util;

import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;

public class DataHelper {

    public static byte[] intToByteArray(long value) {
        int power = 0;
        while (Math.pow(2, 8 * power) <= value) power++; // calculate the power of two we need (minimum space)
        return intToByteArray(value, power);
    }

    public static byte[] intToByteArray(long value, int length) {
        if (value > Math.pow(2, 8 * length) - 1) throw InvalidDataException.create("Overflow error (value is too big)");
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i holds bits 8i to 8i+7, so 300 becomes {0x2C, 0x01}.
            out[i] = (byte) (value >>> (i * 8));
        }
        return out;
    }

    public static long byteArrayToInt(byte[] msgData) {
        long dataInt = 0;
        for (int i = 0; i < msgData.length; i++) {
            // Masked so a negative byte adds 0 to 255 rather than a sign-extended value.
            long val = msgData[i] & 0xFF;
            val <<= (i * 8);
            dataInt += val;
        }
        return dataInt;
    }

    public static String intToHexString(long value, int length) {
        return byteArrayToHexString(intToByteArray(value, length));
    }

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte by : data) {
            String hexStr = Integer.toHexString(by & 0xFF);
            if (hexStr.length() == 1) out.append("0");
            out.append(hexStr);
        }
        // Bytes print in array order, so intToHexString(0x1234, 2) gives "3412".
        return out.toString().toUpperCase();
    }

    public static long hexStringToLong(String hex) {
        long out = 0;
        if (hex.startsWith("0x")) hex = hex.substring(2);
        // The padding goes on the left, so "ABC" is read as pairs 0A and BC and yields 0xBC0A.
        if (hex.length() % 2 == 1) hex = "0" + hex; // if the input string is not even-lengthed
        for (int i = 0; i < (hex.length() / 2); i++) {
            out += Long.parseLong(hex.substring(i * 2, (i * 2) + 2), 16) << (i * 8);
        }
        return out;
    }

    /**
     * Returns the index-th bit from byte. The index counts from right (1 = 0000 0001 == index 0).
     */
    public static int getBitFromByte(byte data, int index) {
        return getBitsFromByte(data, index, 1);
    }

    /**
     * Returns the length bits from byte starting with index-th bit. The index counts from right (1 = 0000 0001 == start 0, length 1).
     */
    public static int getBitsFromByte(byte data, int startIndex, int length) {
        if (startIndex > 7) throw InvalidDataException.create("Start index > 7");
        if (length + startIndex > 8) throw InvalidDataException.create("Length + start index > 8");
        // The left shift drops bits above the field and any sign extension, and the unsigned right
        // shift brings the field down to bit 0; for 0xB5 with start 4 and length 4 this gives 0xB.
        return (data << (32 - length - startIndex)) >>> (32 - length);
    }
}
