/*
 * Computes the standard CRC-32 checksum (reflected polynomial 0xEDB88320) over a byte range, using
 * a 256-entry lookup table built on first use.
 */
package app.image;

final class Crc32 {
    private static int[] table;

    private static void buildTable() {
        table = new int[256];

        for (int i2 = 0; i2 < 256; i2++) {
            int n = i2;

            for (int i3 = 0; i3 < 8; i3++) {
                if ((n & 1) == 1) {
                    n = 0xEDB88320 ^ (n >>> 1);
                } else {
                    n >>>= 1;
                }
            }

            table[i2] = n;
        }
    }

    private static int update(byte[] data, int offset, int length) {
        int crc = 0xFFFFFFFF;

        if (table == null) {
            buildTable();
        }

        for (int i = offset; i < length + offset; i++) {
            // The low 8 bits of the running value, mixed with the byte, index the table; starting
            // from all ones and inverting in compute gives the usual CRC-32.
            crc = (crc >>> 8) ^ table[(crc ^ data[i]) & 0xFF];
        }

        return crc;
    }

    static int compute(byte[] data, int offset, int length) {
        return ~update(data, offset, length);
    }
}
