/*
 * Checks that ByteBuffer returns bytes in write order after its storage wraps around and after it
 * grows past its starting capacity, and that reading when empty throws.
 */
package cz.alvidor.eforce.ocarinaclient;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.alvidor.eforce.ocarinaclient.util.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * ByteBuffer, which the record parsing rests on.
 */
class UtilTest {

    @Test
    void byteBufferWrapsAndGrows() {
        ByteBuffer buffer = new ByteBuffer(4);
        buffer.write(new byte[]{1, 2, 3});
        assertThat(buffer.read(2)).containsExactly(1, 2);
        // One byte remains, so these three fill all 4 slots and must wrap.
        buffer.write(new byte[]{4, 5, 6});
        assertThat(buffer.read(4)).containsExactly(3, 4, 5, 6);

        buffer.write(new byte[]{7, 8, 9});
        // Ten bytes now exceed the capacity of 4, forcing growth.
        buffer.write(new byte[]{10, 11, 12, 13, 14, 15, 16});
        assertThat(buffer.getSize()).isEqualTo(10);
        assertThat(buffer.read(10)).containsExactly(7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        assertThatThrownBy(() -> buffer.read()).isInstanceOf(IndexOutOfBoundsException.class);
    }
}
