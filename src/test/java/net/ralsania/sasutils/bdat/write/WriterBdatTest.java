/*
 * Drives WriterBdat end to end through the write helper, which calls beginWrite with the row
 * count, then writeRow once per row, then endWrite, and keeps the file in memory. The helpers
 * below read the result as little-endian bytes: subheaders walks the first page's pointer table to
 * find subheaders by signature, textRefs and text resolve (blob, offset, length) references into
 * column-text subheaders, and rows cuts each page's row area into fixed-length rows. Values are
 * read back at fixed offsets, so a layout change in the writer makes an assertion here fail.
 */
package net.ralsania.sasutils.bdat.write;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralsania.sasutils.VariableType;

import org.junit.jupiter.api.Test;

/**
 * Tests for {@link WriterBdat}: each job as a caller uses it, then the rules and checks it
 * rests on. Bytes are read at the offsets that the writer's own code names.
 */
class WriterBdatTest {

    /**
     * Pages start right after the file header, so page-relative offsets are shifted by this
     * amount.
     */
    private static final int FILE_HEADER_SIZE = 8192;
    /**
     * The signatures are compared with the first four bytes of each subheader that the pointer
     * table lists.
     */
    private static final int SIG_ROW_SIZE = 0xF7F7F7F7;
    private static final int SIG_COL_TEXT = 0xFFFFFFFD;
    private static final int SIG_COL_NAME = 0xFFFFFFFF;
    private static final int SIG_COL_FORMAT = 0xFFFFFBFE;
    /**
     * missingDouble() and missingDouble(0x20) both produce this bit pattern.
     */
    private static final long MISSING = 0xFFFFFE0000000000L;

    @Test
    void writesRowsOnMixAndDataPages() throws IOException {
        WriterBdat writer = new WriterBdat();
        // Each row holds 8 + 4 = 12 bytes, so 1500 rows cannot fit on one 8192-byte page and must
        // spill onto further pages.
        writer.setPageSize(8192);
        writer.addVariable("text", VariableType.CHARACTER, 4);
        // The numeric column is added second, yet the reads below expect it at row offset 0 and
        // the text at offset 8.
        writer.addVariable("x", VariableType.NUMERIC, 8);
        Object[][] rows = new Object[1500][];
        rows[0] = new Object[] {"ab", 1.5};
        // A byte array is expected to be stored as given, and the string "2.25" is expected to be
        // parsed to the number 2.25.
        rows[1] = new Object[] {"wxyz".getBytes(StandardCharsets.US_ASCII), "2.25"};
        // A null is expected to become MISSING in the numeric column and four spaces in the
        // character column.
        rows[2] = new Object[] {null, null};
        for (int i = 3; i < rows.length; i++) {
            rows[i] = new Object[] {"r", i};
        }
        byte[] file = write(writer, rows);

        ByteBuffer buf = le(file);
        // The page size is stored as an int at file offset 204.
        assertEquals(8192, buf.getInt(204));
        // The long at offset 208 counts the pages, so the file length equals 8192 plus that count
        // times 8192.
        assertEquals(FILE_HEADER_SIZE + buf.getLong(208) * 8192, file.length);
        // The first page is expected to carry the page-type short 0x0200 at page offset 0x20, and
        // the last page 0x0100.
        assertEquals(0x0200, buf.getShort(FILE_HEADER_SIZE + 0x20));
        assertEquals(0x0100, buf.getShort(file.length - 8192 + 0x20));
        // The row count is stored as a long at offset 48 of the row-size subheader.
        assertEquals(1500, buf.getLong(subheader(file, SIG_ROW_SIZE) + 48));

        List<byte[]> read = rows(file);
        assertEquals(1500, read.size());
        assertEquals(1.5, le(read.get(0)).getDouble(0));
        // "ab" is right-padded with spaces to the column width of 4.
        assertEquals("ab  ", new String(read.get(0), 8, 4, StandardCharsets.US_ASCII));
        assertEquals(2.25, le(read.get(1)).getDouble(0));
        assertEquals("wxyz", new String(read.get(1), 8, 4, StandardCharsets.US_ASCII));
        assertEquals(MISSING, le(read.get(2)).getLong(0));
        assertEquals("    ", new String(read.get(2), 8, 4, StandardCharsets.US_ASCII));
        for (int i = 3; i < read.size(); i++) {
            // Integer values are expected to be stored as doubles.
            assertEquals(i, le(read.get(i)).getDouble(0));
        }
    }

    @Test
    void writesNamesLabelsAndFormats() throws IOException {
        // A single Object[] argument is wrapped by the varargs, so this writes exactly one row.
        byte[] file = write(describedWriter(), new Object[] {1, 2, "a"});

        // The dataset name "mydata" is expected upper-cased and space-padded to 32 bytes at offset
        // 0x5C.
        assertEquals("MYDATA" + " ".repeat(26),
                new String(file, 0x5C, 32, StandardCharsets.US_ASCII));
        List<String> texts = new ArrayList<>();
        for (int ref : textRefs(file)) {
            texts.add(text(file, ref));
        }
        // The texts come in the order file label, then each column's name, format and label.
        // "DATE9." keeps only "DATE", and "site" has no format, so its format text is empty.
        assertEquals(List.of("Trial data", "visit", "DATE", "Visit date",
                "amount", "COMMA", "Amount", "site", "", "Site"), texts);
        List<Integer> formats = subheaders(file, SIG_COL_FORMAT);
        // The format width is a short at offset 24 of a column's format subheader and the decimals
        // are at offset 26: DATE gives 9, COMMA gives 10 and 2.
        assertEquals(9, le(file).getShort(formats.get(0) + 24));
        assertEquals(10, le(file).getShort(formats.get(1) + 24));
        assertEquals(2, le(file).getShort(formats.get(1) + 26));
    }

    @Test
    void columnTextLengthCoversEveryReference() throws IOException {
        byte[] file = write(describedWriter(), new Object[] {1, 2, "a"});

        // The short at offset 8 of the first column-text subheader must reach every text end
        // (offset + length). For example, a reference at offset 20 with length 6 needs the field
        // to be at least 26.
        int covered = le(file).getShort(subheader(file, SIG_COL_TEXT) + 8);
        for (int ref : textRefs(file)) {
            int end = le(file).getShort(ref + 2) + le(file).getShort(ref + 4);
            assertTrue(end <= covered, "text ends at " + end + ", length field covers " + covered);
        }
    }

    @Test
    void pageSizeMustBeAPowerOfTwoAndGrowsToFitSubheaders() throws IOException {
        WriterBdat writer = new WriterBdat();
        // 4096 is refused even though it is a power of two, and 12288 is refused as well.
        assertThrows(IllegalArgumentException.class, () -> writer.setPageSize(4096));
        assertThrows(IllegalArgumentException.class, () -> writer.setPageSize(12288));
        writer.setPageSize(8192);
        for (int i = 0; i < 100; i++) {
            // With 100 numeric columns, the column subheaders no longer fit a page of 8192 bytes.
            writer.addVariable("v" + i, VariableType.NUMERIC, 8);
        }
        byte[] file = write(writer, new Object[100]);

        // The writer is expected to raise the page size to 16384, and a single page then holds the
        // subheaders and the one row.
        assertEquals(16384, le(file).getInt(204));
        assertEquals(FILE_HEADER_SIZE + 16384, file.length);
        assertEquals(1, rows(file).size());
    }

    @Test
    void writesTextInTheChosenCharset() throws IOException {
        WriterBdat writer = new WriterBdat();
        // The number 29 is stored as the single byte at file offset 70.
        writer.setCharset(StandardCharsets.ISO_8859_1, 29);
        writer.addVariable("city", VariableType.CHARACTER, 6).setLabel("Städte");
        byte[] file = write(writer, new Object[] {"café"});

        assertEquals(29, file[70]);
        // "café" is four ISO-8859-1 bytes, padded with two spaces to the width of 6.
        assertArrayEquals("café  ".getBytes(StandardCharsets.ISO_8859_1), rows(file).get(0));
        // The column label reference sits at offset 52 of the column's format subheader.
        assertEquals("Städte", text(file, subheader(file, SIG_COL_FORMAT) + 52));
    }

    @Test
    void specialMissingValuesCarryTheirTag() throws IOException {
        // The tag sets the third-highest byte: none or 0x20 gives 0xFE, 'A' gives 0xFD and 0x3C
        // gives 0xFF.
        assertEquals(MISSING, Double.doubleToRawLongBits(WriterBdat.missingDouble()));
        assertEquals(0xFFFFFD0000000000L, Double.doubleToRawLongBits(WriterBdat.missingDouble('A')));
        assertEquals(0xFFFFFF0000000000L, Double.doubleToRawLongBits(WriterBdat.missingDouble(0x3C)));
        assertEquals(MISSING, Double.doubleToRawLongBits(WriterBdat.missingDouble(0x20)));

        WriterBdat writer = new WriterBdat();
        writer.addVariable("x", VariableType.NUMERIC, 8);
        // A tagged missing value passed to writeRow is expected to keep its bits in the row.
        byte[] file = write(writer, new Object[] {WriterBdat.missingDouble('Z')});
        assertEquals(0xFFFFE40000000000L, le(rows(file).get(0)).getLong(0));
    }

    @Test
    void refusesCallsOutOfOrderAndWrongRowCounts() throws IOException {
        WriterBdat empty = new WriterBdat();
        // beginWrite is refused while no variable is defined.
        assertThrows(IllegalStateException.class,
                () -> empty.beginWrite(new ByteArrayOutputStream(), 1));

        WriterBdat writer = new WriterBdat();
        writer.addVariable("x", VariableType.NUMERIC, 8);
        // writeRow is refused before beginWrite.
        assertThrows(IllegalStateException.class, () -> writer.writeRow(new Object[] {1}));
        writer.beginWrite(new ByteArrayOutputStream(), 2);
        // A row with two values for one column is refused.
        assertThrows(IllegalArgumentException.class, () -> writer.writeRow(new Object[] {1, 2}));
        writer.writeRow(new Object[] {1});
        // endWrite is refused after one of the two announced rows.
        assertThrows(IllegalStateException.class, writer::endWrite);
        writer.writeRow(new Object[] {2});
        // A row beyond the announced count of 2 is refused.
        assertThrows(IllegalStateException.class, () -> writer.writeRow(new Object[] {3}));
    }

    @Test
    void variableRulesAndFormatParsing() {
        WriterBdat writer = new WriterBdat();
        // Names must have 1 to 32 characters, numeric columns must be 8 bytes wide, and character
        // widths must lie between 1 and 32767.
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("", VariableType.NUMERIC, 8));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("n".repeat(33), VariableType.NUMERIC, 8));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("n", VariableType.NUMERIC, 4));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("c", VariableType.CHARACTER, 0));
        assertThrows(IllegalArgumentException.class,
                () -> writer.addVariable("c", VariableType.CHARACTER, 32768));

        WriterVariable variable = writer.addVariable("n".repeat(32), VariableType.CHARACTER, 32767);
        // "BEST12.2" is split into the name BEST, width 12 and decimals 2.
        variable.setFormat("BEST12.2");
        assertEquals(List.of("BEST", 12, 2), List.of(variable.getFormatName(),
                variable.getFormatWidth(), variable.getFormatDecimals()));
        // An empty format string clears the name to null and sets width and decimals to 0.
        variable.setFormat("");
        assertNull(variable.getFormatName());
        assertEquals(0, variable.getFormatWidth() + variable.getFormatDecimals());
    }

    /** Three columns with labels, formats (one without) and a file label. */
    private static WriterBdat describedWriter() {
        WriterBdat writer = new WriterBdat();
        writer.setDatasetName("mydata");
        writer.setFileLabel("Trial data");
        WriterVariable visit = writer.addVariable("visit", VariableType.NUMERIC, 8);
        visit.setLabel("Visit date");
        // "DATE9." parses to the name DATE with width 9 and no decimals.
        visit.setFormat("DATE9.");
        WriterVariable amount = writer.addVariable("amount", VariableType.NUMERIC, 8);
        amount.setLabel("Amount");
        amount.setFormat("COMMA", 10, 2);
        // "site" gets a label but no format.
        writer.addVariable("site", VariableType.CHARACTER, 4).setLabel("Site");
        return writer;
    }

    private static byte[] write(final WriterBdat writer, final Object[]... rows) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The announced count must equal the number of rows passed, or endWrite throws, as
        // refusesCallsOutOfOrderAndWrongRowCounts shows.
        writer.beginWrite(out, rows.length);
        for (Object[] row : rows) {
            writer.writeRow(row);
        }
        writer.endWrite();
        return out.toByteArray();
    }

    private static ByteBuffer le(final byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** File offsets of the first page's subheaders with this signature, in pointer order. */
    private static List<Integer> subheaders(final byte[] file, final int signature) {
        ByteBuffer buf = le(file);
        List<Integer> found = new ArrayList<>();
        // Pointers start at page offset 40 and are 24 bytes apart; each holds the subheader offset
        // as a long at +0 and its length at +8. The walk stops at the first zero length, and
        // offsets are relative to the first page.
        for (int ptr = FILE_HEADER_SIZE + 40; buf.getLong(ptr + 8) != 0; ptr += 24) {
            int offset = FILE_HEADER_SIZE + (int) buf.getLong(ptr);
            if (buf.getInt(offset) == signature) {
                found.add(offset);
            }
        }
        return found;
    }

    private static int subheader(final byte[] file, final int signature) {
        // List.get throws IndexOutOfBoundsException when no subheader carries the signature.
        return subheaders(file, signature).get(0);
    }

    /** File offsets of the text references: file label, then each column's name, format, label. */
    private static List<Integer> textRefs(final byte[] file) {
        // The file label reference sits at offset 808 − 130 = 678 of the row-size subheader.
        List<Integer> refs = new ArrayList<>(List.of(subheader(file, SIG_ROW_SIZE) + 808 - 130));
        int names = subheader(file, SIG_COL_NAME);
        List<Integer> formats = subheaders(file, SIG_COL_FORMAT);
        for (int i = 0; i < formats.size(); i++) {
            // Each column's name reference is 8 bytes apart in the column-name subheader; its
            // format and label references sit at offsets 46 and 52 of that column's own format
            // subheader.
            refs.addAll(List.of(names + 16 + 8 * i, formats.get(i) + 46, formats.get(i) + 52));
        }
        return refs;
    }

    /** The text that the reference (blob index, offset, length) at {@code ref} points to. */
    private static String text(final byte[] file, final int ref) {
        ByteBuffer buf = le(file);
        // The blob index picks the column-text subheader in pointer order, and the text starts 8
        // bytes into it. ISO-8859-1 maps each byte to one character, which suits both the ASCII
        // and the Latin-1 tests.
        int colText = subheaders(file, SIG_COL_TEXT).get((int) buf.getShort(ref));
        return new String(file, colText + 8 + buf.getShort(ref + 2), buf.getShort(ref + 4),
                StandardCharsets.ISO_8859_1);
    }

    /** Every page's rows, as many as its header counts, from the first 8-byte boundary after its pointers. */
    private static List<byte[]> rows(final byte[] file) {
        ByteBuffer buf = le(file);
        int pageSize = buf.getInt(204);
        // The row length is stored as a long at offset 40 of the row-size subheader.
        int rowLength = (int) buf.getLong(subheader(file, SIG_ROW_SIZE) + 40);
        List<byte[]> rows = new ArrayList<>();
        for (int page = FILE_HEADER_SIZE; page < file.length; page += pageSize) {
            int pointers = buf.getShort(page + 0x24);
            // The row area starts after the 40-byte page header and 24 bytes per pointer, rounded
            // up to a multiple of 8.
            int start = page + (40 + pointers * 24 + 7) / 8 * 8;
            // The rows on a page are the block count at 0x22 minus the pointer count at 0x24, so
            // on a page without pointers every block is a row.
            for (int r = 0; r < buf.getShort(page + 0x22) - pointers; r++) {
                rows.add(Arrays.copyOfRange(file, start + r * rowLength, start + (r + 1) * rowLength));
            }
        }
        return rows;
    }
}
