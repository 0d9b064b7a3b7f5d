/*
 * Drives WriterXpt through the write helper (beginWrite, writeRow per row, endWrite) into memory
 * and checks the XPORT output in 80-byte records. The checks cover the library, member,
 * descriptor, namestr and observation headers, the 140-byte namestrs decoded by the namestr
 * helper, and the packed rows after the observation header. Appending needs a finished member from
 * beginWrite before beginAppend adds another member to the same stream.
 */
package net.ralsania.sasutils.xpt.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import net.ralsania.sasutils.VariableType;

import org.junit.jupiter.api.Test;

/**
 * Tests for {@link WriterXpt}: each job as a caller uses it, then the checks it rests on.
 * The bytes are read 80-byte record by record, as the XPORT v5 layout names them.
 */
class WriterXptTest {

    /**
     * The header text fills 48 bytes, so 30 zeros and two spaces complete the 80-byte record.
     */
    private static final String ZEROS = "0".repeat(30) + "  ";

    @Test
    void writesHeadersNamestrsAndRows() throws IOException {
        WriterXpt writer = new WriterXpt();
        writer.addVariable("ID", VariableType.NUMERIC, 8);
        writer.addVariable("NAME", VariableType.CHARACTER, 5);
        writer.addVariable("AMT", VariableType.NUMERIC, 4);
        byte[] file = write(writer,
                new Object[] {1.0, "ab", -118.625},
                new Object[] {null, "abcdefg", "0.5"});

        assertEquals("HEADER RECORD*******LIBRARY HEADER RECORD!!!!!!!" + ZEROS, record(file, 0));
        // The last 16 characters hold a timestamp shaped like two digits, three letters, two
        // digits and three ":dd" groups, which record 2 repeats at its start.
        assertTrue(record(file, 1).matches("SAS {5}SAS {5}SASLIB  9\\.4 {5}Linux {27}"
                + "\\d\\d[A-Z]{3}\\d\\d(:\\d\\d){3}"), record(file, 1));
        assertEquals(record(file, 1).substring(64) + " ".repeat(64), record(file, 2));
        assertEquals("HEADER RECORD*******MEMBER  HEADER RECORD!!!!!!!"
                + "000000000000000001600000000140  ", record(file, 3));
        assertEquals("HEADER RECORD*******DSCRPTR HEADER RECORD!!!!!!!" + ZEROS, record(file, 4));
        assertEquals("SAS     DATASET SASDATA 9.4     Linux   ", record(file, 5).substring(0, 40));
        assertEquals(record(file, 1).substring(64) + " ".repeat(64), record(file, 6));
        // The namestr header carries the variable count, here 3.
        assertEquals("HEADER RECORD*******NAMESTR HEADER RECORD!!!!!!!"
                + "000000000300000000000000000000  ", record(file, 7));
        // Namestrs start at record 8 (byte 640), 140 bytes apart. Positions 0, 8 and 13 follow
        // from the widths 8 and 5.
        assertEquals("1 8 1 ID      ||        |0 0 0", namestr(file, 640));
        assertEquals("2 5 2 NAME    ||        |0 0 8", namestr(file, 640 + 140));
        assertEquals("1 4 3 AMT     ||        |0 0 13", namestr(file, 640 + 280));
        // Three namestrs take 420 bytes, so they end 20 bytes into record 13 and the other 60
        // bytes are blanks.
        assertEquals(" ".repeat(60), record(file, 13).substring(20));
        assertEquals("HEADER RECORD*******OBS     HEADER RECORD!!!!!!!" + ZEROS, record(file, 14));

        // Rows are 17 bytes. -118.625 and 0.5 keep the first 4 bytes of their IBM form, null
        // becomes the missing pattern, and "abcdefg" is cut to 5 bytes. The 34 row bytes are
        // padded with 46 spaces to one record.
        assertEquals("4110000000000000" + hex("ab   ") + "c276a000"
                + "2e00000000000000" + hex("abcde") + "40800000" + hex(" ".repeat(46)),
                HexFormat.of().formatHex(file, 15 * 80, file.length));
    }

    @Test
    void writesNamesLabelsFormatsAndCharset() throws IOException {
        WriterXpt writer = new WriterXpt();
        writer.setDatasetName("MYDATA");
        writer.setFileLabel("Trial data");
        writer.setCharset(StandardCharsets.ISO_8859_1);
        WriterXptVariable weight = writer.addVariable("WEIGHTKILOS", VariableType.NUMERIC, 8);
        weight.setLabel("Weight");
        weight.setFormat("COMMA10.2");
        WriterXptVariable city = writer.addVariable("CITY", VariableType.CHARACTER, 6);
        city.setLabel("Städte");
        city.setFormat("$CHAR", 6, 0);
        byte[] file = write(writer, new Object[] {1, "Köln"});

        // The dataset name is space-padded to 8 bytes at offset 8 of the descriptor record.
        assertEquals("MYDATA  ", record(file, 5).substring(8, 16));
        assertEquals("Trial data" + " ".repeat(30), record(file, 6).substring(32, 72));
        // WEIGHTKILOS is cut to 8 characters, and "COMMA10.2" parses to COMMA with width 10 and
        // decimals 2.
        assertEquals("1 8 1 WEIGHTKI|Weight|COMMA   |10 2 0", namestr(file, 640));
        assertEquals("2 6 2 CITY    |Städte|$CHAR   |6 0 8", namestr(file, 640 + 140));
        // With two namestrs the observation header is record 12, so rows start at record 13 and
        // the text follows the 8-byte number.
        assertEquals("Köln  ", record(file, 13).substring(8, 14));
    }

    @Test
    void appendsASecondMemberWithoutLibraryHeader() throws IOException {
        WriterXpt writer = new WriterXpt();
        writer.addVariable("X", VariableType.NUMERIC, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.beginWrite(out, 1);
        writer.writeRow(new Object[] {1.0});
        writer.endWrite();
        writer.setDatasetName("SECOND");
        writer.beginAppend(out, 1);
        writer.writeRow(new Object[] {2.0});
        writer.endWrite();
        byte[] file = out.toByteArray();

        // Each member has member, descriptor, two descriptor-text, namestr-header, two namestr,
        // observation-header and one data record. That makes 9 records; with the 3 library records
        // once, 3 + 9 + 9 = 21.
        assertEquals(21 * 80, file.length);
        assertEquals(record(file, 3), record(file, 12));
        assertEquals("SECOND  ", record(file, 14).substring(8, 16));
        assertEquals(record(file, 7), record(file, 16));
        assertEquals(record(file, 10), record(file, 19));
        // 2.0 converts to the pattern 0x4120…, at the start of the last record.
        assertEquals("4120000000000000", HexFormat.of().formatHex(file, 20 * 80, 20 * 80 + 8));
    }

    @Test
    void refusesBadVariablesAndRows() throws IOException {
        WriterXpt writer = new WriterXpt();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both beginWrite and beginAppend are refused while no variable is defined.
        assertThrows(IllegalStateException.class, () -> writer.beginWrite(out, 1));
        assertThrows(IllegalStateException.class, () -> writer.beginAppend(out, 1));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("N", VariableType.NUMERIC, 2));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("N", VariableType.NUMERIC, 9));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("C", VariableType.CHARACTER, 0));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("", VariableType.NUMERIC, 8));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("N".repeat(33), VariableType.NUMERIC, 8));

        // Numeric widths from 3 to 8 are accepted, unlike WriterBdat, which takes only 8.
        writer.addVariable("N".repeat(32), VariableType.NUMERIC, 3);
        writer.beginWrite(out, 1);
        assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {1, 2}));
    }

    private static byte[] write(WriterXpt writer, Object[]... rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.beginWrite(out, rows.length);
        for (Object[] row : rows) {
            writer.writeRow(row);
        }
        writer.endWrite();
        return out.toByteArray();
    }

    private static String record(byte[] file, int index) {
        return new String(file, index * 80, 80, StandardCharsets.ISO_8859_1);
    }

    private static String hex(String text) {
        return HexFormat.of().formatHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** A NAMESTR as "type length number name|label|format|width decimals position". */
    private static String namestr(byte[] file, int at) {
        // ByteBuffer reads big-endian by default, so the shorts and the int are read in that byte
        // order.
        ByteBuffer buf = ByteBuffer.wrap(file);
        String text = new String(file, at + 8, 56, StandardCharsets.ISO_8859_1);
        // Fields: type at +0, length at +4, number at +6, then 8 bytes of name, 40 of label and 8
        // of format from +8; width at +64, decimals at +66 and row position as an int at +84.
        return buf.getShort(at) + " " + buf.getShort(at + 4) + " " + buf.getShort(at + 6) + " "
                + text.substring(0, 8) + "|" + text.substring(8, 48).stripTrailing() + "|"
                + text.substring(48) + "|" + buf.getShort(at + 64) + " " + buf.getShort(at + 66)
                + " " + buf.getInt(at + 84);
    }
}
