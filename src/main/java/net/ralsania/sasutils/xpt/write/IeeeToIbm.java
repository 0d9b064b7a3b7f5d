/*
 * Converts Java doubles to the 8-byte IBM System/370 hexadecimal floating-point used by SAS XPORT
 * numeric fields, and builds missing-value encodings. convert first handles the special cases
 * (zero, tagged missing and infinity), then re-aligns the mantissa for a base-16 exponent and
 * clamps values outside the IBM range.
 */
package net.ralsania.sasutils.xpt.write;

public final class IeeeToIbm {

    private IeeeToIbm() {}

    public static byte[] convert(double value) {
        byte[] xport = new byte[8];

        // Both zeros compare equal to 0.0, so the raw sign bit is checked to encode -0.0 as 0x80
        // followed by zeros.
        if (value == 0.0) {
            if (Double.doubleToRawLongBits(value) < 0) {
                xport[0] = (byte) 0x80;
            }
            return xport;
        }

        long bits = Double.doubleToRawLongBits(value);
        byte[] ieeeBE = longToBigEndian(bits);
        // A double whose top two big-endian bytes are 0xFF is written as a missing value: one tag
        // byte ('_', a letter A–Z, or '.') followed by zeros.
        if (ieeeBE[0] == (byte) 0xFF && ieeeBE[1] == (byte) 0xFF) {
            long tagCode = 0xFF - ((bits >> 40) & 0x7F) - 'A';
            char tag = (tagCode == 63) ? '_' : ((tagCode >= 'A' && tagCode <= 'Z') ? (char) tagCode : '.');
            xport[0] = (byte) tag;
            return xport;
        }

        int ieee1 = (int) (bits >>> 32);
        int ieee2 = (int) bits;

        // Infinity keeps its sign and becomes the largest IBM magnitude, with every remaining bit
        // set.
        if ((ieee1 & 0x7FFFFFFF) == 0x7FF00000 && ieee2 == 0) {
            int xport1 = (ieee1 & 0x80000000) | 0x7FFFFFFF;
            int xport2 = 0xFFFFFFFF;
            putBigEndian(xport, xport1, xport2);
            return xport;
        }

        int xport1 = ieee1 & 0x000FFFFF;
        int xport2 = ieee2;
        int ieeeExp = ((ieee1 >> 20) & 0x7FF) - 1023;

        // IBM exponents count powers of 16, so the binary exponent mod 4 is shifted into the
        // mantissa; for 2.0, ieeeExp is 1 and shift is 1, giving 0x00200000.
        int shift = ieeeExp & 3;

        xport1 |= 0x00100000;

        if (shift != 0) {
            xport1 = (xport1 << shift) | ((xport2 >>> (32 - shift)) & ((1 << shift) - 1));
            xport2 = xport2 << shift;
        }

        // The arithmetic shift floors negative exponents, and the bias of 65 puts 1.0 at
        // 0x41100000 and 2.0 at 0x41200000.
        int ibmExp = (ieeeExp >> 2) + 65;

        xport1 |= ((ibmExp & 0x7F) | ((ieee1 >>> 24) & 0x80)) << 24;

        // Values too small for IBM return unsigned zero.
        if (ieeeExp < -260) {
            return new byte[8];
        }

        // Values too large return the signed maximum magnitude.
        if (ieeeExp > 248) {
            xport[0] = (byte) (0x7F | ((ieee1 >>> 24) & 0x80));
            for (int i = 1; i < 8; i++) {
                xport[i] = (byte) 0xFF;
            }
            return xport;
        }

        putBigEndian(xport, xport1, xport2);
        return xport;
    }

    /**
     * Returns the XPORT encoding of a standard missing value: {@code '.'} followed by zeros.
     */
    public static byte[] missing() {
        byte[] xport = new byte[8];
        xport[0] = (byte) '.';
        return xport;
    }

    /**
     * The low byte of the tag character becomes the first byte; the tag value is not checked.
     */
    public static byte[] missingTagged(char tag) {
        byte[] xport = new byte[8];
        xport[0] = (byte) tag;
        return xport;
    }

    private static void putBigEndian(byte[] buf, int hi, int lo) {
        buf[0] = (byte) (hi >>> 24);
        buf[1] = (byte) (hi >>> 16);
        buf[2] = (byte) (hi >>> 8);
        buf[3] = (byte) hi;
        buf[4] = (byte) (lo >>> 24);
        buf[5] = (byte) (lo >>> 16);
        buf[6] = (byte) (lo >>> 8);
        buf[7] = (byte) lo;
    }

    private static byte[] longToBigEndian(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >>> (56 - 8 * i));
        }
        return b;
    }
}
