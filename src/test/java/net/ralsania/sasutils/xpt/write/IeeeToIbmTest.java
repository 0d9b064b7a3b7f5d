/*
 * Checks IeeeToIbm.convert against exact 8-byte IBM patterns shown as hex, and checks that SAS
 * missing values, plain or tagged, are written with the tag's byte first. Values from
 * WriterBdat.missingDouble are converted too, so both writers have to agree on the missing
 * encodings.
 */
package net.ralsania.sasutils.xpt.write;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import net.ralsania.sasutils.bdat.write.WriterBdat;

import org.junit.jupiter.api.Test;

/** Tests for {@link IeeeToIbm}: IEEE doubles and SAS missing values as XPORT IBM doubles. */
class IeeeToIbmTest {

    @Test
    void convertsKnownValues() {
        assertEquals("4110000000000000", ibm(1.0));
        // The sign bit makes the first byte 0xC2, and 0x76A / 0x1000 × 16² = 118.625.
        assertEquals("c276a00000000000", ibm(-118.625));
        assertEquals("4055555555555554", ibm(1.0 / 3));
        assertEquals("0000000000000000", ibm(0.0));
        assertEquals("8000000000000000", ibm(-0.0));
        // Infinities and 1e300 saturate to the largest magnitude with their sign, while 1e-300
        // underflows to zero.
        assertEquals("7fffffffffffffff", ibm(Double.POSITIVE_INFINITY));
        assertEquals("ffffffffffffffff", ibm(Double.NEGATIVE_INFINITY));
        assertEquals("7fffffffffffffff", ibm(1e300));
        assertEquals("0000000000000000", ibm(1e-300));
    }

    @Test
    void convertsMissingValues() {
        assertEquals("2e00000000000000", HexFormat.of().formatHex(IeeeToIbm.missing()));
        // The tag's character code becomes the first byte: 'B' gives 0x42 and 'A' gives 0x41.
        assertEquals("4200000000000000", HexFormat.of().formatHex(IeeeToIbm.missingTagged('B')));
        assertEquals("4100000000000000", ibm(WriterBdat.missingDouble('A')));
        assertEquals("2e00000000000000", ibm(WriterBdat.missingDouble()));
        assertEquals("5f00000000000000", ibm(WriterBdat.missingDouble(0x3C)));
    }

    private static String ibm(double value) {
        return HexFormat.of().formatHex(IeeeToIbm.convert(value));
    }
}
