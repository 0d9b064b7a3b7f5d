package net.ralsania.sasutils.xpt.write;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writer for SAS Transport (XPORT, v5) files.
 *
 * <p>Numeric columns are stored as IBM System/370 hex floating-point.
 *
 * <p>Usage pattern (single dataset):
 * <pre>{@code
 * WriterXpt writer = new WriterXpt();
 * writer.setDatasetName("MY_DATA");
 *
 * WriterXptVariable id   = writer.addVariable("ID",   VariableType.NUMERIC,   8);
 * WriterXptVariable name = writer.addVariable("NAME", VariableType.CHARACTER, 20);
 * id.setLabel("Identifier");
 *
 * try (OutputStream out = Files.newOutputStream(Path.of("my_data.xpt"))) {
 *     writer.beginWrite(out, rowCount);
 *     for (Object[] row : rows) {
 *         writer.writeRow(row);
 *     }
 *     writer.endWrite();
 * }
 * }</pre>
 *
 * <p><b>Naming rules:</b> names must not be empty and must be at most 32 characters;
 * only the first 8 characters are written to the NAMESTR record.
 *
 * <p><b>Numeric width:</b> any width from 3 to 8 is accepted; the IBM double is
 * truncated to the declared number of bytes.
 *
 * <p><b>Characters:</b> values are padded/truncated to the declared width and
 * encoded in US-ASCII by default.  Override via {@link #setCharset(Charset)}.
 *
 * <p><b>File structure:</b>
 * <pre>
 * ┌──────────────────────────────────────────────────────────────┐
 * │ LIBRARY header + real header + timestamp                     │
 * │ MEMBER header                                                │
 * │ DSCRPTR header + member record + file-label record           │
 * │ NAMESTR header                                               │
 * │ NAMESTR records (140 bytes each)                             │
 * │ OBS header                                                   │
 * │ observation rows (IBM doubles or space-padded chars)         │
 * └──────────────────────────────────────────────────────────────┘
 * </pre>
 */
public class WriterXpt {

    /** Standard XPORT record length: every header and data block is padded to this. */
    private static final int RECORD_LEN = 80;

    /** Length of one NAMESTR record. */
    private static final int NAMESTR_LEN = 140;

    /**
     * This produces exactly 16 characters, matching the %16.16s timestamp fields. The English
     * locale fixes the month abbreviations.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT =
        DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ENGLISH);

    // options
    private String datasetName = "DATASET";
    private String fileLabel = "";
    private Charset charset = StandardCharsets.US_ASCII;

    // state
    private final List<WriterXptVariable> variables = new ArrayList<>();
    private int rowLength;
    /**
     * This counts every byte since beginWrite or beginAppend. finishRecord derives record padding
     * from it, so all output must go through writeBytes.
     */
    private long bytesWritten;
    private OutputStream out;

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------

    /**
     * Sets the dataset name written into the member record (first 8 chars are used).
     * Must be called before {@link #beginWrite}.
     */
    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    /**
     * File label written into the file-label record (max 40 chars, defaults to empty).
     */
    public void setFileLabel(String fileLabel) {
        // A null label becomes empty, so the file-label record always formats.
        this.fileLabel = (fileLabel != null) ? fileLabel : "";
    }

    /**
     * Text encoding for character columns.  Defaults to US-ASCII.
     */
    public void setCharset(Charset aCharset) {
        // A null charset falls back to US-ASCII.
        this.charset = (aCharset != null) ? aCharset : StandardCharsets.US_ASCII;
    }

    // ------------------------------------------------------------------
    // Variable management
    // ------------------------------------------------------------------

    /**
     * Adds a variable (column definition).  Must be called before {@link #beginWrite}.
     *
     * @param name variable name (1–32 characters)
     * @param type {@link VariableType#NUMERIC} or {@link VariableType#CHARACTER}
     * @param width column width in bytes: 3–8 for numeric, at least 1 for character
     * @return the new {@link WriterXptVariable}, usable for setting labels and formats
     * @throws IllegalArgumentException if the name or width is invalid
     */
    public WriterXptVariable addVariable(String name, VariableType type, int width) {
        // The index equals the list position, which is also the value's position in writeRow's
        // array and the 1-based varnum minus one.
        WriterXptVariable var = new WriterXptVariable(variables.size(), name, type, width);
        variables.add(var);
        return var;
    }

    // ------------------------------------------------------------------
    // Writing API
    // ------------------------------------------------------------------

    /**
     * Starts writing to the output stream and writes all file headers.
     * Call this once, then call {@link #writeRow} for each row, then {@link #endWrite}.
     *
     * @param out       output stream (will not be closed by this class)
     * @param rowCount  caller-provided number of rows; currently unused
     * @throws IOException on I/O error
     */
    public void beginWrite(OutputStream out, long rowCount) throws IOException {
        // This is checked before the stream is stored, so a failed call writes nothing.
        if (variables.isEmpty()) {
            throw new IllegalStateException("At least one variable must be added before writing");
        }
        this.out = out;
        this.bytesWritten = 0;

        // Compute row length (sum of all variable widths).
        initRowLength();

        // Timestamps use UTC, not the local zone.
        String timestamp = formatTimestamp(LocalDateTime.now(ZoneOffset.UTC));

        writeLibraryHeader(timestamp);
        writeMemberData(timestamp);
    }

    /**
     * Starts writing to the output stream and writes the member headers (MEMBER, DSCRPTR,
     * NAMESTR and OBS records), skipping the LIBRARY header.  Use this to add another member
     * after a library header was already written.
     *
     * @param out       output stream (will not be closed by this class)
     * @param rowCount  caller-provided number of rows; currently unused
     * @throws IOException on I/O error
     */
    public void beginAppend(OutputStream out, long rowCount) throws IOException {
        if (variables.isEmpty()) {
            throw new IllegalStateException("At least one variable must be added before writing");
        }
        this.out = out;
        // The count restarts at 0, so the stream must already sit on an 80-byte boundary, as it
        // does after a previous endWrite.
        this.bytesWritten = 0;

        initRowLength();

        String timestamp = formatTimestamp(LocalDateTime.now(ZoneOffset.UTC));

        // Member headers only — no LIBRARY header.
        writeMemberData(timestamp);
    }

    /**
     * Writes one observation row.
     *
     * <p>Each element of {@code values} corresponds to the variable at the same index.
     * {@code null} elements are written as missing values ({@code '.'} for numerics, spaces
     * for characters).
     *
     * @param values one value per variable
     * @throws IOException on I/O error
     */
    public void writeRow(@Nullable Object[] values) throws IOException {
        // The array must have one entry per variable, in addVariable order.
        if (values.length != variables.size()) {
            throw new IllegalArgumentException(
                "Expected " + variables.size() + " values, got " + values.length);
        }
        byte[] rowBuf = new byte[rowLength];
        int offset = 0;
        for (int i = 0; i < variables.size(); i++) {
            WriterXptVariable var = variables.get(i);
            Object val = values[i];

            if (var.getType() == VariableType.NUMERIC) {
                byte[] ibm;
                if (val == null) {
                    ibm = IeeeToIbm.missing();
                } else {
                    // Non-Number values are parsed from their toString form. A non-numeric string
                    // throws NumberFormatException before any byte of the row is written.
                    double d = (val instanceof Number n)
                        ? n.doubleValue()
                        : Double.parseDouble(val.toString());
                    ibm = IeeeToIbm.convert(d);
                }
                // Only the first width bytes are kept; width 3 keeps the sign/exponent byte and 16
                // bits of fraction.
                System.arraycopy(ibm, 0, rowBuf, offset, var.getWidth());
            } else {
                // character: pad with spaces
                Arrays.fill(rowBuf, offset, offset + var.getWidth(), (byte) ' ');
                if (val != null) {
                    // Truncation counts encoded bytes, so with a multi-byte charset a character
                    // can be cut at the column edge.
                    byte[] strBytes = val.toString().getBytes(charset);
                    int copyLen = Math.min(strBytes.length, var.getWidth());
                    System.arraycopy(strBytes, 0, rowBuf, offset, copyLen);
                }
            }
            offset += var.getWidth();
        }
        // Rows are not padded individually. They run on across 80-byte records, and only endWrite
        // pads the tail.
        writeBytes(rowBuf);
    }

    /**
     * Pads the last record and flushes the XPORT file.  The stream is not closed.
     *
     * @throws IOException on I/O error
     */
    public void endWrite() throws IOException {
        // This pads the final partial record, so the file ends on an 80-byte boundary.
        finishRecord();
        out.flush();
    }

    // ------------------------------------------------------------------
    // File structure
    // ------------------------------------------------------------------

    private void initRowLength() {
        rowLength = 0;
        for (WriterXptVariable v : variables) {
            rowLength += v.getWidth();
        }
    }

    /** LIBRARY header + real header + timestamp. */
    private void writeLibraryHeader(String timestamp) throws IOException {
        writeHeaderRecord("LIBRARY", 0, 0, 0, 0, 0, 0);
        writeLibraryRealHeader(timestamp);
        writeRecord(pad(timestamp, RECORD_LEN));
    }

    /** MEMBER header + DSCRPTR header + dataset info + NAMESTR header + NAMESTRs + OBS header. */
    private void writeMemberData(String timestamp) throws IOException {
        // MEMBER header
        writeHeaderRecord("MEMBER", 0, 0, 0, 0xa0, 0, NAMESTR_LEN); // 0xa0 = 160

        // DSCRPTR header
        writeHeaderRecord("DSCRPTR", 0, 0, 0, 0, 0, 0);

        // member record
        writeMemberRecord(timestamp);

        // file label / time record
        writeFileLabelRecord(timestamp);

        // NAMESTR header
        writeNamestrHeader();

        // NAMESTR records
        writeNamestrs();

        // OBS header
        writeObsHeader();
    }

    // ------------------------------------------------------------------
    // Header records
    // ------------------------------------------------------------------

    /** 80-byte standard header record (ASCII). */
    private void writeHeaderRecord(String name, int n1, int n2, int n3, int n4, int n5, int n6)
            throws IOException {
        // The fixed parts total 80 characters: 20, plus 8 for the name, plus 20, plus six 5-digit
        // fields, plus 2 spaces. %-8s does not truncate, so names must stay within 8 characters. A
        // number above 99999 widens the record, and writeRecord then pads it to 160.
        String xptRecord = String.format(
            "HEADER RECORD*******%-8s" +
            "HEADER RECORD!!!!!!!" +
            "%05d%05d%05d%05d%05d%05d  ",
            name, n1, n2, n3, n4, n5, n6
        );
        writeRecord(xptRecord);
    }

    private void writeLibraryRealHeader(String timestamp) throws IOException {
        // Field widths sum to 80 (5 × 8 + 24 + 16), and the precision in each specifier truncates
        // longer values.
        String xptRecord = String.format(
            "%-8.8s" +  // symbol
            "%-8.8s" +  // symbol
            "%-8.8s" +  // library
            "%-8.8s" +  // SAS version
            "%-8.8s" +  // os
            "%-24.24s" + // blanks
            "%16.16s",  // timestamp
            "SAS", "SAS", "SASLIB", "9.4", "Linux", "", timestamp
        );
        writeRecord(xptRecord);
    }

    private void writeMemberRecord(String timestamp) throws IOException {
        // The dataset name is cut to 8 characters by %-8.8s.
        String xptRecord = String.format(
            "%-8.8s" +  // symbol
            "%-8.8s" +  // member name (first 8 chars)
            "%-8.8s" +  // member type
            "%-8.8s" +  // SAS version
            "%-8.8s" +  // os
            "%-24.24s" + // blanks
            "%16.16s",  // timestamp
            "SAS", datasetName, "SASDATA", "9.4", "Linux", "", timestamp
        );
        writeRecord(xptRecord);
    }

    private void writeFileLabelRecord(String timestamp) throws IOException {
        // Widths sum to 80 (16 + 16 + 40 + 8). Label text beyond 40 characters is dropped, and the
        // modified date is left blank.
        String xptRecord = String.format(
            "%16.16s" +  // date created
            "%16.16s" +  // date modified
            "%-40.40s" + // file label
            "%-8.8s",    // blanks
            timestamp, "", fileLabel, ""
        );
        writeRecord(xptRecord);
    }

    private void writeNamestrHeader() throws IOException {
        // The variable count goes in the second numeric field.
        writeHeaderRecord("NAMESTR", 0, variables.size(), 0, 0, 0, 0);
    }

    private void writeObsHeader() throws IOException {
        writeHeaderRecord("OBS", 0, 0, 0, 0, 0, 0);
    }

    // ------------------------------------------------------------------
    // NAMESTR records
    // ------------------------------------------------------------------

    private void writeNamestrs() throws IOException {
        int offset = 0;
        for (WriterXptVariable var : variables) {
            // The offset accumulates widths in the same order writeRow lays out values, so each
            // NAMESTR position matches the row.
            writeBytes(buildNamestr(var, offset));
            offset += var.getWidth();
        }
        // NAMESTRs are packed back to back, and only the end of the block is padded. Example: 3
        // variables take 420 bytes, so 60 spaces bring the block to 480.
        finishRecord();
    }

    private byte[] buildNamestr(WriterXptVariable var, int position) {
        byte[] ns = new byte[NAMESTR_LEN];

        ByteBuffer buf = ByteBuffer.wrap(ns).order(ByteOrder.BIG_ENDIAN);
        // Type code 1 marks numeric and 2 marks character.
        buf.putShort(0,  (short) (var.getType() == VariableType.NUMERIC ? 1 : 2));
        buf.putShort(4,  (short) var.getWidth());                           // length
        buf.putShort(6,  (short) (var.getIndex() + 1));                     // 1-based varnum
        // The name is cut to 8 characters before encoding, and copyPad further limits it to 8
        // bytes.
        copyPad(ns, 8,  8,  (var.getName().length() > 8
            ? var.getName().substring(0, 8)
            : var.getName()), charset);
        copyPad(ns, 16, 40, var.getLabel(), charset);
        String fmt = var.getFormat();
        // The format name gets the same 8-character cut. getFormat never returns null, since the
        // variable stores "" instead.
        if (fmt.length() > 8) {
            fmt = fmt.substring(0, 8);
        }
        copyPad(ns, 56, 8, fmt, charset);                                          // format name
        buf.putShort(64, (short) var.getFormatWidth());                            // format length
        buf.putShort(66, (short) var.getFormatDecimals());                         // format decimals
        ns[70] = 0;
        ns[71] = 0;
        copyPad(ns, 72, 8, "", charset);                                            // informat name
        buf.putShort(80, (short) 0);                                                 // informat length
        buf.putShort(82, (short) 0);                                                 // informat decimals
        // This is the byte offset of the variable within an observation row.
        buf.putInt(84,   position);                                                  // offset

        // bytes 88–139: left as 0x00
        return ns;
    }

    // ------------------------------------------------------------------
    // Low-level I/O helpers
    // ------------------------------------------------------------------

    /** Writes an ASCII record, padded with spaces to the next {@code RECORD_LEN} boundary. */
    private void writeRecord(String xptRecord) throws IOException {
        // Header text is always US-ASCII regardless of setCharset, and unmappable characters
        // become '?'.
        writeBytes(xptRecord.getBytes(StandardCharsets.US_ASCII));
        finishRecord();  // ensure record alignment
    }

    private void writeBytes(byte[] data) throws IOException {
        out.write(data);
        bytesWritten += data.length;
    }

    /** Pads with spaces to the next 80-byte boundary. */
    private void finishRecord() throws IOException {
        // Example: after 140 bytes the remainder is 60, so 20 spaces follow.
        long remainder = bytesWritten % RECORD_LEN;
        if (remainder != 0) {
            byte[] pad = new byte[(int) (RECORD_LEN - remainder)];
            Arrays.fill(pad, (byte) ' ');
            writeBytes(pad);
        }
    }

    // ------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------

    /** Copies {@code value} into {@code buf[offset..offset+len)} padded with spaces. */
    private static void copyPad(
        byte[] buf, int offset, int len, String value, Charset aCharset
    ) {
        Arrays.fill(buf, offset, offset + len, (byte) ' ');
        if (value != null && !value.isEmpty()) {
            byte[] bytes = value.getBytes(aCharset);
            int copyLen = Math.min(bytes.length, len);
            System.arraycopy(bytes, 0, buf, offset, copyLen);
        }
    }

    /** Pads a string with trailing spaces to exactly {@code len} characters. */
    private static String pad(String s, int len) {
        // Longer strings are cut to len.
        if (s.length() >= len) return s.substring(0, len);
        StringBuilder sb = new StringBuilder(len);
        sb.append(s);
        while (sb.length() < len) sb.append(' ');
        return sb.toString();
    }

    /** Formats a {@link LocalDateTime} as {@code ddMMMyy:HH:mm:ss} in upper-case. */
    private static String formatTimestamp(LocalDateTime dt) {
        // Upper-casing puts the month abbreviation in capitals, e.g. "Jan" becomes "JAN".
        return dt.format(TIMESTAMP_FMT).toUpperCase(Locale.ENGLISH);
    }
}
