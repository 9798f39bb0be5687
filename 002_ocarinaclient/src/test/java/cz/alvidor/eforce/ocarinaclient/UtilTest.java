package cz.alvidor.eforce.ocarinaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;
import cz.alvidor.eforce.ocarinaclient.util.ByteBuffer;
import cz.alvidor.eforce.ocarinaclient.util.DataHelper;

import org.junit.jupiter.api.Test;

/**
 * ByteBuffer and DataHelper, which the record parsing and framing rest on.
 */
class UtilTest {

    @Test
    void byteBufferWrapsAndGrows() {
        ByteBuffer buffer = new ByteBuffer(4);
        buffer.write(new byte[]{1, 2, 3});
        assertThat(buffer.read(2)).containsExactly(1, 2);
        buffer.write(new byte[]{4, 5, 6});
        assertThat(buffer.read(4)).containsExactly(3, 4, 5, 6);

        buffer.write(new byte[]{7, 8, 9});
        buffer.write(new byte[]{10, 11, 12, 13, 14, 15, 16});
        assertThat(buffer.getSize()).isEqualTo(10);
        assertThat(buffer.read(10)).containsExactly(7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        assertThatThrownBy(() -> buffer.read()).isInstanceOf(IndexOutOfBoundsException.class);
    }

    @Test
    void dataHelperConverts() {
        assertThat(DataHelper.intToByteArray(0x1234, 2)).containsExactly(0x34, 0x12);
        assertThatThrownBy(() -> DataHelper.intToByteArray(0x10000, 2)).isInstanceOf(InvalidDataException.class);
        assertThat(DataHelper.byteArrayToInt(new byte[]{(byte) 0xFF, 0x01})).isEqualTo(0x1FF);
        assertThat(DataHelper.getBitsFromByte((byte) 0xB0, 4, 4)).isEqualTo(0xB);
        assertThat(DataHelper.getBitFromByte((byte) 0x80, 7)).isEqualTo(1);
        assertThatThrownBy(() -> DataHelper.getBitsFromByte((byte) 0, 6, 3)).isInstanceOf(InvalidDataException.class);
    }
}
