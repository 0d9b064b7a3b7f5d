/*
 * Serializes typed columns into a paged binary dataset made of an 8192-byte file header followed
 * by fixed-size pages. Callers register columns with addVariable, call beginWrite once with the
 * exact row count, pass each row to writeRow, and finish with endWrite. beginWrite assigns row
 * offsets with all numeric columns first and character columns after them. It packs names, formats
 * and labels into text blobs, builds the metadata subheaders and doubles the page size until they
 * plus two rows fit. It then writes the header, the metadata pages and the front part of a mixed
 * page. writeRow fills the mixed page's reserved row slots, appends its held-back tail
 * (mixPageTail) and then streams data pages. Those calls share the counters bytesWritten,
 * currentRowOnPage, totalRowsWritten and currentPageNumber, so their order matters.
 */
package net.ralsania.sasutils.bdat.write;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.ralsania.sasutils.SasConstants;
import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Writes SAS datasets in the BDAT (Binary DATa) format.
 *
 * <pre>{@code
 * WriterBdat writer = new WriterBdat();
 * WriterVariable id = writer.addVariable("id", VariableType.NUMERIC, 8);
 * writer.beginWrite(Files.newOutputStream(path), rowCount);
 * writer.writeRow(new Object[] {1.0});
 * writer.endWrite();
 * }</pre>
 */
public class WriterBdat {

    /**
     * Copied unchanged into header bytes 0-31; writeFileHeader writes nothing else below offset
     * 0x20, so these bytes survive intact.
     */
    private static final byte[] MAGIC = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, (byte) 0xC2, (byte) 0xEA,
            (byte) 0x81, 0x60, (byte) 0xB3, 0x14, 0x11, (byte) 0xCF,
            (byte) 0xBD, (byte) 0x92, 0x08, 0x00, 0x09, (byte) 0xC7,
            0x31, (byte) 0x8C, 0x18, 0x1F, 0x10, 0x11
    };
    /**
     * Flag byte values that writeFileHeader places at header offsets 0x20-0x24, 0x41 and 0x44.
     */
    private static final byte ALIGN_0 = 0x22;
    private static final byte ALIGN_4 = 0x33;

    /**
     * Also where the first page starts: padToPageBoundary subtracts this size so page alignment is
     * measured from the end of the header.
     */
    private static final int FILE_HEADER_SIZE = 8192;
    /**
     * The subheader pointer array starts right after these 40 bytes; on data pages the rows start
     * there.
     */
    private static final int PAGE_HEADER_SIZE = 40;
    /**
     * Each pointer entry holds an 8-byte data offset, an 8-byte length, a compression byte at +16
     * and a type byte at +17.
     */
    private static final int SHP_POINTER_SIZE = 24;
    private static final int SIG_SIZE = 8;
    /**
     * Fixed length of the row-size subheader; buildRowSizeSubheader addresses its tail fields
     * relative to this length, e.g. len - 130 = 678.
     */
    private static final int ROW_SIZE_LEN = 808;
    private static final int COL_SIZE_LEN = 24;
    /**
     * Every column gets one format subheader of this length, holding width, decimals, format-name
     * and label references.
     */
    private static final int COL_FORMAT_LEN = 64;

    /**
     * Lower bound enforced both by setPageSize and by beginWrite; beginWrite may still grow the
     * size past any requested value by doubling.
     */
    private static final int MIN_PAGE_SIZE = 8192;
    private static final int DEFAULT_MIN_PAGE_SIZE = 65536;

    /**
     * writeSignature writes signatures whose unsigned value is at least 0xFF000000 as 8-byte
     * sign-extended longs, and the rest (this one and SIG_COL_SIZE) as 4-byte ints.
     */
    private static final int SIG_ROW_SIZE = 0xF7F7F7F7;
    private static final int SIG_COL_SIZE = 0xF6F6F6F6;
    private static final int SIG_COL_TEXT = 0xFFFFFFFD;
    private static final int SIG_COL_NAME = 0xFFFFFFFF;
    private static final int SIG_COL_ATTRS = 0xFFFFFFFC;
    private static final int SIG_COL_FORMAT = 0xFFFFFBFE;
    private static final int SIG_COL_LIST = 0xFFFFFFFE;
    private static final int SIG_COUNTS = 0xFFFFFC00;

    /**
     * Fixed length of the counts subheader; buildCountsSubheader fills only selected 8-byte slots
     * and leaves the rest zero.
     */
    private static final int COUNTS_LEN = 600;

    /** Page type META: subheader region only, no data rows. */
    private static final int PAGE_TYPE_META = 0x0000;
    /** Page type DATA: data rows only, no subheader region. */
    private static final int PAGE_TYPE_DATA = 0x0100;
    /** Page type MIX: subheaders + data rows on the same page. */
    private static final int PAGE_TYPE_MIX = 0x0200;

    /**
     * Stored uppercased and cut to 32 bytes in the header; an empty name leaves that area as
     * spaces.
     */
    private String datasetName = "";
    private String fileLabel = "";
    /**
     * Used for every text that is encoded: names, labels, format names, character values and
     * header strings.
     */
    private Charset charset = StandardCharsets.UTF_8;
    /**
     * Only the low 8 bits reach the file, because writeFileHeader casts this to a byte.
     */
    private int encodingId = 20;
    /**
     * Zero means unset, and beginWrite then starts from DEFAULT_MIN_PAGE_SIZE.
     */
    private int requestedPageSize;

    /**
     * The list index of each variable equals its handle index and its position in the arrays
     * passed to writeRow.
     */
    private final List<WriterVariable> variables;

    private OutputStream out;
    /**
     * Declared row count; the page counts in the header are computed from it, so writeRow and
     * endWrite both enforce it exactly.
     */
    private long rowCount;
    /**
     * Sum of all column widths, computed in beginWrite; it divides page space, so it must be
     * non-zero.
     */
    private int rowLength;
    private int pageSize;
    /**
     * Rows per pure data page, (pageSize - 40) / rowLength.
     */
    private int rowsPerPage;
    /**
     * Running total of bytes sent through writeBytes; padToPageBoundary derives the position
     * inside the current page from it.
     */
    private long bytesWritten;
    /**
     * Row index within the current data page; zero means the next data row opens a new page.
     */
    private int currentRowOnPage;
    private long totalRowsWritten;
    /**
     * Gate for writeRow; set only after the header and metadata pages have been written.
     */
    private boolean headerWritten;

    // SAS7BDAT-style mix page: subheaders + first data rows on the same page.
    private int mixPageRowCapacity;
    /**
     * Rows placed so far in the mixed page's reserved slots; compared against mixPageRowCapacity
     * to decide when the tail is written.
     */
    private int mixPageRowsWritten;
    /**
     * Non-null only while the mixed page is open: it holds the bytes from the end of the reserved
     * row slots to the page end, including the packed subheader data.
     */
    private byte @Nullable [] mixPageTail;

    /** Constant fingerprint written to the file header; each page's ID is fingerprint ^ pageSequenceNumber. */
    private int combinedFingerprint;
    /**
     * Incremented before use, so the first page after the header gets number 1.
     */
    private int currentPageNumber;

    /**
     * Byte offset of each variable inside a row, indexed like variables; filled by beginWrite
     * before any subheader or row is encoded.
     */
    private int[] varRowOffsets;

    /**
     * Initializes an empty writer. Variables must be added via
     * {@link #addVariable(String, VariableType, int)} prior to initialization.
     */
    public WriterBdat() {
        this.variables = new ArrayList<>();
    }

    /**
     * Sets the dataset name stored in the file header. Must be set before
     * initialization or left empty to omit.
     *
     * @param datasetName the dataset name
     */
    public void setDatasetName(final String datasetName) {
        this.datasetName = datasetName;
    }

    /**
     * Sets the file label stored in the dataset metadata. Must be set before
     * initialization or left empty to omit.
     *
     * @param fileLabel the file label
     */
    public void setFileLabel(final String fileLabel) {
        this.fileLabel = fileLabel;
    }

    /**
     * Sets the page size for the output file. Must be a power of 2 and at least
     * 8192. Defaults to 65536 when unset.
     *
     * @param pageSize the page size in bytes
     */
    public void setPageSize(final int pageSize) {
        if (pageSize < MIN_PAGE_SIZE) {
            throw new IllegalArgumentException(
                    "Page size must be at least " + MIN_PAGE_SIZE + ", got " + pageSize);
        }
        // Clearing the lowest set bit leaves zero only for powers of two: 16384 & 16383 = 0 is
        // accepted, while 12288 & 12287 = 8192 is rejected.
        if ((pageSize & (pageSize - 1)) != 0) {
            throw new IllegalArgumentException(
                    "Page size must be a power of 2, got " + pageSize);
        }
        // Takes effect at the next beginWrite, and only as a starting size, since that method may
        // double it.
        this.requestedPageSize = pageSize;
    }

    /**
     * Sets the character set and SAS encoding ID for text encoding.
     *
     * @param newCharset    the character encoding
     * @param sasEncodingId the SAS numeric encoding ID written to the file
     *                      header's encoding bytes
     */
    public void setCharset(final Charset newCharset, final int sasEncodingId) {
        // Both values are read at beginWrite and row-encoding time, so a change after beginWrite
        // mixes encodings within one file.
        this.charset = newCharset;
        this.encodingId = sasEncodingId;
    }

    /**
     * Adds a new variable. Call once per column before {@link #beginWrite}.
     *
     * @param name  the variable name
     * @param type  NUMERIC or CHARACTER
     * @param width byte width
     * @return the variable handle (for use with {@link #writeRow})
     */
    public WriterVariable addVariable(final String name,
                                      final VariableType type,
                                      final int width) {
        // The handle index is the list size before insertion, so handles are numbered 0, 1, 2… in
        // call order; duplicate names are not checked.
        WriterVariable variable = new WriterVariable(
                variables.size(), name, type, width);
        variables.add(variable);
        return variable;
    }

    /**
     * Initializes the BDAT output. Must be called before {@link #writeRow}.
     *
     * @param out      the output stream to write to
     * @param rowCount the expected number of rows
     */
    public void beginWrite(final OutputStream out, final long rowCount) throws IOException {
        // With no columns, rowLength would be zero, and the later divisions by rowLength would
        // fail.
        if (variables.isEmpty()) {
            throw new IllegalStateException(
                    "At least one variable must be added before writing");
        }

        this.out = out;
        this.rowCount = rowCount;
        this.bytesWritten = 0;
        this.currentRowOnPage = 0;
        this.totalRowsWritten = 0;
        this.headerWritten = false;
        // Page numbering restarts here, so page IDs count from fingerprint ^ 1 again for each
        // beginWrite.
        this.currentPageNumber = 0;

        varRowOffsets = new int[variables.size()];
        // The first pass totals the numeric widths so that character columns can be placed after
        // every numeric column.
        int numOffset = 0;
        for (WriterVariable v : variables) {
            if (v.getType() == VariableType.NUMERIC) {
                numOffset += v.getWidth();
            }
        }
        int charOffset = numOffset;
        int curNumOffset = 0;
        // Numeric columns get consecutive offsets from 0 and character columns start after all
        // numerics, each group in declaration order. Example: [name CHAR 10, id NUM 8, age NUM 8]
        // gives id=0, age=8, name=16 and rowLength=26.
        for (int i = 0; i < variables.size(); i++) {
            WriterVariable v = variables.get(i);
            if (v.getType() == VariableType.NUMERIC) {
                varRowOffsets[i] = curNumOffset;
                curNumOffset += v.getWidth();
            } else {
                varRowOffsets[i] = charOffset;
                charOffset += v.getWidth();
            }
        }
        rowLength = charOffset;

        // The requested size or 65536 is used, never below 8192.
        pageSize = Math.max(requestedPageSize > 0
                ? requestedPageSize : DEFAULT_MIN_PAGE_SIZE, MIN_PAGE_SIZE);

        // Each pass rebuilds every subheader from scratch, because the text blob capacity and
        // several stored fields depend on pageSize; a pass either returns or doubles the size at
        // the bottom.
        while (true) {
            // The blob capacity leaves room for the page header, one pointer and the 36 bytes
            // preceding the text; for 65536 that is 65536 - 40 - 24 - 36 = 65436.
            TextBlobArray textBlobs = new TextBlobArray(
                    pageSize - PAGE_HEADER_SIZE - SHP_POINTER_SIZE
                            - colTextSubheaderOverhead());

            // Must run after the offset layout, because the attribute subheader and the row-size
            // subheader read varRowOffsets, rowLength, rowCount and pageSize.
            List<Subheader> subheaders = buildSubheaders(textBlobs);

            int totalShData = 0;
            for (Subheader sh : subheaders) {
                totalShData += sh.data.length;
            }
            // +1 for the truncated sentinel pointer that terminates the pointer array
            int totalShPointers = subheaders.size() + 1;
            // Example: 12 subheaders holding 3000 bytes of data need 13 * 24 = 312 pointer bytes,
            // a footprint of 3312.
            int totalShFootprint = totalShData + totalShPointers * SHP_POINTER_SIZE;

            // The page must hold all subheaders plus at least 2 rows; otherwise the page size doubles.
            int minRequired = totalShFootprint + 2 * rowLength;

            // Continuing that example with rowLength 26, minRequired is 3364, which fits easily in
            // 65536 - 40.
            if (pageSize - PAGE_HEADER_SIZE >= minRequired) {
                // Example: (65536 - 40) / 26 = 2519 rows per data page.
                rowsPerPage = (pageSize - PAGE_HEADER_SIZE) / rowLength;

                // Every group except the last becomes a META page; the last group shares its page
                // with rows.
                List<List<Subheader>> shPages = packSubheadersIntoPages(subheaders);
                int pureMetaPages = shPages.size() - 1;
                List<Subheader> mixPageSubheaders = shPages.get(shPages.size() - 1);

                int mixShBytes = 0;
                for (Subheader sh : mixPageSubheaders) {
                    mixShBytes += sh.data.length + SHP_POINTER_SIZE;
                }
                mixShBytes += SHP_POINTER_SIZE; // truncated sentinel

                // Free space between the end of the pointer array (including the sentinel) and the
                // start of the subheader data packed from the page end.
                int mixFreeSpace = pageSize - PAGE_HEADER_SIZE - mixShBytes;
                // Rows start at the next 8-byte boundary after the pointer area.
                // Pointer area = non-truncated ptrs + 1 explicit truncated ptr.
                int mixDataStart = PAGE_HEADER_SIZE
                        + (mixPageSubheaders.size() + 1) * SHP_POINTER_SIZE;
                // Because 40 and 24 are both multiples of 8, mixDataStart is always 8-aligned with
                // these constants, so this pad comes out 0.
                int mixAlignPad = (mixDataStart % 8 != 0) ? (8 - mixDataStart % 8) : 0;
                // Clamped at zero when the subheaders leave no room for a row; then no rows go on
                // this page.
                mixPageRowCapacity = (mixFreeSpace - mixAlignPad) / rowLength;
                if (mixPageRowCapacity < 0) {
                    mixPageRowCapacity = 0;
                }

                // The rows actually placed on the mixed page; with rowCount 0 this is 0, and the
                // page is written as a META page below.
                int mixPageRows = (int) Math.min(mixPageRowCapacity, rowCount);

                Subheader rowSizeSh = subheaders.get(0);
                // Offset 120 receives the slot capacity rather than the rows used; it is patched
                // only now because capacity depends on the packing above.
                putLong(rowSizeSh.data, 120, mixPageRowCapacity);

                int mixShNonTrunc = mixPageSubheaders.size();
                int mixShTotal = mixShNonTrunc + 1;
                // Blocks on the mixed page: its subheaders, the sentinel pointer and its rows.
                int mixBlockCount = mixShTotal + mixPageRows;

                // Ceiling division of the leftover rows. Example: rowCount 5000 with 2400 on the
                // mixed page leaves 2600, which at 2519 per page needs 2 data pages, so pageCount
                // = pureMetaPages + 3.
                long remainingRows = rowCount - mixPageRows;
                int dataPages = (remainingRows > 0 && rowsPerPage > 0)
                        ? (int) ((remainingRows + rowsPerPage - 1) / rowsPerPage) : 0;
                long pageCount = pureMetaPages + 1L + dataPages;

                int lastPageRows;
                // Example continued: 2600 - 1 * 2519 = 81 rows on the final data page.
                if (dataPages > 0) {
                    long rowsOnLastDataPage = remainingRows
                            - (long) (dataPages - 1) * rowsPerPage;
                    lastPageRows = (int) rowsOnLastDataPage;
                } else {
                    lastPageRows = mixPageRows;
                }

                // The final page's block count is its row count for a data page, or the mixed
                // page's full block count when there are no data pages.
                int lastPageBlocks = (dataPages > 0) ? lastPageRows : mixBlockCount;

                // Page layout fields; an empty dataset uses 3 for both block fields.
                putLong(rowSizeSh.data, 512, 1);
                // Offset 528 equals the number of pages up to and including the mixed page, 536
                // its subheader count without the sentinel, and 560 the total page count; 552 and
                // 568 become 3 when there are no rows.
                putLong(rowSizeSh.data, 520, 2);
                putLong(rowSizeSh.data, 528, pureMetaPages + 1);
                putLong(rowSizeSh.data, 536, mixShNonTrunc);
                putLong(rowSizeSh.data, 544, 1);
                putLong(rowSizeSh.data, 552, rowCount == 0 ? 3 : mixShNonTrunc + 2);
                putLong(rowSizeSh.data, 560, pageCount);
                putLong(rowSizeSh.data, 568, rowCount == 0 ? 3 : lastPageBlocks);
                putLong(rowSizeSh.data, 576, 1);
                // Follows the same two-or-more-columns rule that decides whether a column list
                // subheader exists.
                putLong(rowSizeSh.data, 584, variables.size() >= 2 ? 8 : 7);

                putShort(rowSizeSh.data, 766, (short) rowsPerPage);
                // The row count is clamped to Integer.MAX_VALUE for this 4-byte field, while
                // offset 48 already holds the full long.
                putInt(rowSizeSh.data, 776, (int) Math.min(rowCount, Integer.MAX_VALUE));

                // Page ID = combined_fingerprint ^ sequence_number. The fingerprint is set
                // while writing the file header and stays constant across all pages.
                writeFileHeader(pageCount);
                // Runs after writeFileHeader, which sets combinedFingerprint; the stored value is
                // the ID that nextPageSeqId returns for page 1.
                putInt(rowSizeSh.data, 440, combinedFingerprint ^ 1);

                // The row-size subheader is first in the list, so it is written on the first page;
                // all the patches above happen before its bytes are copied into a page.
                for (int p = 0; p < pureMetaPages; p++) {
                    writeSubheaderPage(shPages.get(p), PAGE_TYPE_META);
                }

                // With zero rows for the mixed page, the last group is written as a full META
                // page, and every row then goes to data pages.
                if (mixPageRows > 0) {
                    writeMixPageHeader(mixPageSubheaders, mixPageRows);
                } else {
                    writeSubheaderPage(mixPageSubheaders, PAGE_TYPE_META);
                }
                mixPageRowsWritten = 0;

                headerWritten = true;
                return;
            }

            // Example: 65536 becomes 131072, and the next pass rebuilds the subheaders with larger
            // blobs.
            pageSize <<= 1;
        }
    }

    /** Writes one data row. Call {@link #beginWrite} first. */
    public void writeRow(final @Nullable Object[] values) throws IOException {
        // Ordering check: headerWritten becomes true only at the end of beginWrite.
        if (!headerWritten) {
            throw new IllegalStateException("beginWrite() must be called first");
        }
        if (values.length != variables.size()) {
            throw new IllegalArgumentException(
                    "Expected " + variables.size() + " values, got " + values.length);
        }
        // Rows beyond the declared count are rejected because the page counts already written in
        // the header cannot change.
        if (totalRowsWritten >= rowCount) {
            throw new IllegalStateException(
                    "beginWrite() declared " + rowCount + " rows but writeRow() "
                            + "was called for row " + (totalRowsWritten + 1));
        }

        byte[] rowBuf = encodeRow(values);

        // While the mixed page is open, rows are written straight after its already written front
        // part, filling the reserved slots in order.
        if (mixPageTail != null) {
            writeBytes(rowBuf);
            mixPageRowsWritten++;
            totalRowsWritten++;

            // The tail was cut after min(capacity, rowCount) slots, so writing it after the last
            // slot or after the last declared row completes exactly pageSize bytes.
            if (mixPageRowsWritten >= mixPageRowCapacity
                    || totalRowsWritten >= rowCount) {
                writeBytes(mixPageTail);
                mixPageTail = null;
                // Resetting to 0 makes the next row open a data page.
                currentRowOnPage = 0;
            }
        } else {
            // A new data page's header records the rows it will hold, e.g. min(2519, 81) = 81 on
            // the last page of the earlier example.
            if (currentRowOnPage == 0) {
                long remaining = rowCount - totalRowsWritten;
                int pageRows = (int) Math.min(rowsPerPage, remaining);
                writeDataPageHeader(pageRows);
            }

            writeBytes(rowBuf);
            currentRowOnPage++;
            totalRowsWritten++;

            // Rows rarely fill a page exactly, so the leftover bytes are zero-padded before the
            // next page starts, e.g. 65536 - 40 - 2519 * 26 = 2 bytes.
            if (currentRowOnPage >= rowsPerPage) {
                padToPageBoundary();
                currentRowOnPage = 0;
            }
        }
    }

    /** Completes the BDAT output. Must be called after all rows have been written. */
    public void endWrite() throws IOException {
        // An exact match is required because the header and row-size subheader were computed from
        // rowCount.
        if (totalRowsWritten != rowCount) {
            throw new IllegalStateException(
                    "beginWrite() declared " + rowCount + " rows but "
                            + totalRowsWritten + " were written; the file header "
                            + "would misreport the row count");
        }
        if (mixPageTail != null) {
            int unfilledRows = mixPageRowCapacity - mixPageRowsWritten;
            if (unfilledRows > 0) {
                byte[] filler = new byte[unfilledRows * rowLength];
                writeBytes(filler);
            }
            writeBytes(mixPageTail);
            mixPageTail = null;
        }
        // Pads a partly filled last data page so the file length is header plus whole pages.
        if (currentRowOnPage > 0) {
            padToPageBoundary();
            currentRowOnPage = 0;
        }
        // Flushes but does not close the stream; closing remains the caller's job.
        out.flush();
    }

    // Writers
    // =========================================================================

    private void writeFileHeader(final long pageCount) throws IOException {
        // Starts as 8192 zero bytes; every field not assigned below stays zero.
        byte[] header = new byte[FILE_HEADER_SIZE];
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);

        System.arraycopy(MAGIC, 0, header, 0, MAGIC.length);

        // Alignment flags
        header[0x20] = ALIGN_4;
        header[0x21] = ALIGN_0;
        header[0x23] = ALIGN_4;
        header[0x24] = ALIGN_4;

        header[0x25] = 1;
        header[0x26] = 2;
        header[0x27] = 49;

        header[40] = 1;

        // Only the low byte of encodingId is written, here and at offsets 70 and 71.
        byte encByte = (byte) encodingId;
        header[0x2F] = encByte;

        header[48] = 0;
        header[49] = 0;
        header[0x32] = 3;

        header[0x33] = 1;
        header[0x34] = 24;

        header[0x35] = 31;
        header[0x36] = 16;
        header[0x37] = 17;

        // Copies bytes 32-39, just set above, to offsets 56-63.
        System.arraycopy(header, 32, header, 56, 8);

        header[0x40] = 1;
        header[0x41] = ALIGN_4;
        header[0x42] = 1;
        header[0x43] = 35;
        header[0x44] = ALIGN_4;
        header[0x45] = 0;
        header[70] = encByte;
        header[71] = encByte;
        header[72] = 0;
        header[73] = 32;
        header[74] = 3;
        header[75] = 1;

        writeString(header, 0x54, "SAS FILE", 8);
        // The 32-byte name area 0x5C-0x7B is pre-filled with spaces, so shorter names end up
        // space-padded.
        Arrays.fill(header, 0x5C, 0x7C, (byte) 0x20);

        if (datasetName != null && !datasetName.isEmpty()) {
            // Locale.ROOT keeps the uppercasing independent of the default locale; writeString
            // cuts the result to 32 encoded bytes.
            writeString(header, 0x5C, datasetName.toUpperCase(Locale.ROOT), 32);
        }

        writeString(header, 0x9C, "DATA    ", 8);

        // Layout from 0xA8: two 8-byte timestamps, 16 skipped bytes, header size at 0xC8, page
        // size at 0xCC, page count at 0xD0, 8 skipped bytes, so pos ends at 0xE0 for the strings
        // below.
        int pos = 0xA8;
        double now = sasTimestamp();
        buf.putDouble(pos, now);
        pos += 8;
        buf.putDouble(pos, now);
        pos += 8;
        pos += 16;
        buf.putInt(pos, FILE_HEADER_SIZE);
        pos += 4;
        buf.putInt(pos, pageSize);
        pos += 4;
        buf.putLong(pos, pageCount);
        pos += 8;
        pos += 8; // init words (already zero)

        // File header identity fields use a fixed SAS timestamp, overwriting the
        // creation timestamps written above.
        byte[] knownTimestamp = {
                (byte) 0xA1, (byte) 0x84, 0x57, (byte) 0xF8,
                0x4B, 0x25, (byte) 0xDF, 0x41 };
        // Overwrites both creation timestamps at 0xA8 and 0xB0, so the value from sasTimestamp
        // does not remain in the written header.
        System.arraycopy(knownTimestamp, 0, header, 0xA8, 8);
        System.arraycopy(knownTimestamp, 0, header, 0xB0, 8);
        System.arraycopy(knownTimestamp, 0, header, 0x128, 4);
        System.arraycopy(knownTimestamp, 0, header, 0x150, 8);

        // Constant identity value repeated three times
        int pwBase = -1657222419;
        // Written at 0x12C, 0x130 and 0x134, directly after the 4 bytes copied to 0x128.
        buf.putInt(0x12C, pwBase);
        buf.putInt(0x130, pwBase);
        buf.putInt(0x134, pwBase);

        // Fingerprint for page metadata identity
        int combined = -1182226912;
        // Also kept in a field, because each page ID is this value XORed with the page number.
        buf.putInt(0x148, combined);
        this.combinedFingerprint = combined;

        // Strings run from 0xE0: 8 bytes, then three 16-byte fields, a blank 16-byte field and a
        // final 16-byte field; writeString truncates and never pads.
        writeString(header, pos, "9.0401M8", 8);
        pos += 8;
        writeString(header, pos, "Linux", 16);
        pos += 16;
        writeString(header, pos, System.getProperty("os.version", ""), 16);
        pos += 16;
        pos += 16; // machine name (blank)
        writeString(header, pos, "x86_64", 16);
        pos += 16;

        // Afterwards bytesWritten is 8192, which padToPageBoundary subtracts.
        writeBytes(header);
    }

    private List<Subheader> buildSubheaders(final TextBlobArray textBlobs) {
        // The list order set at the end is relied on by beginWrite, which takes index 0 as the
        // row-size subheader.
        List<Subheader> result = new ArrayList<>();

        int varCount = variables.size();

        // Column text begins with "DATASTEP"
        textBlobs.addString("DATASTEP");

        // Column names
        int colNameLen = 28 + 8 * varCount;
        // The length is 16 fixed bytes, 8 per name reference and 12 trailing bytes; offset 8
        // stores length - 20. Example with 3 names: 52 bytes, remainder 32, references at 16, 24
        // and 32.
        Subheader colNameSh = new Subheader(SIG_COL_NAME, colNameLen);
        int remainder = colNameLen - 20;
        putShort(colNameSh.data, 8, (short) remainder);
        int cnpOffset = 16;
        for (WriterVariable v : variables) {
            // Each reference fills 6 bytes of its 8-byte slot: blob index, offset and unpadded
            // byte length.
            putTextRef(colNameSh.data, cnpOffset, textBlobs.addString(v.getName()));
            cnpOffset += 8;
        }

        // Column attributes
        int colAttrsLen = 28 + 16 * varCount;
        // Each variable takes 16 bytes: an 8-byte row offset, a 4-byte width, a 2-byte flag, and a
        // type byte (1 numeric, 2 character), with one byte left zero.
        Subheader colAttrsSh = new Subheader(SIG_COL_ATTRS, colAttrsLen);
        remainder = colAttrsLen - 20;
        putShort(colAttrsSh.data, 8, (short) remainder);
        int capOffset = 16;
        for (int i = 0; i < varCount; i++) {
            WriterVariable v = variables.get(i);
            putLong(colAttrsSh.data, capOffset, varRowOffsets[i]);
            capOffset += 8;
            putInt(colAttrsSh.data, capOffset, v.getWidth());
            short nameFlag = (short) 0x0400;
            putShort(colAttrsSh.data, capOffset + 4, nameFlag);
            colAttrsSh.data[capOffset + 6] = (byte)
                    (v.getType() == VariableType.NUMERIC ? 0x01 : 0x02);
            capOffset += 8;
        }

        // Column formats
        Subheader[] colFormatShs = new Subheader[varCount];
        // Width and decimals go at 24 and 26, the format-name reference at 46 and the label
        // reference at 52; a missing or empty format or label leaves its reference zero.
        for (int i = 0; i < varCount; i++) {
            WriterVariable v = variables.get(i);
            Subheader fmtSh = new Subheader(SIG_COL_FORMAT, COL_FORMAT_LEN);
            putShort(fmtSh.data, 24, (short) v.getFormatWidth());
            putShort(fmtSh.data, 26, (short) v.getFormatDecimals());
            int fmtRefOffset = 14 + 28 + 4;
            int lblRefOffset = 14 + 28 + 10;

            String formatName = v.getFormatName();
            if (formatName != null && !formatName.isEmpty()) {
                putTextRef(fmtSh.data, fmtRefOffset, textBlobs.addString(formatName));
            }
            String label = v.getLabel();
            if (label != null && !label.isEmpty()) {
                putTextRef(fmtSh.data, lblRefOffset, textBlobs.addString(label));
            }
            colFormatShs[i] = fmtSh;
        }

        // Built after all column text, so the file label's text lands after the names, formats and
        // labels in the blobs.
        Subheader rowSizeSh = buildRowSizeSubheader(textBlobs);
        Subheader colSizeSh = new Subheader(SIG_COL_SIZE, COL_SIZE_LEN);
        putLong(colSizeSh.data, 8, varCount);

        List<Subheader> colTextShs = new ArrayList<>();
        // One text subheader per blob, sized 48 + used: 16 spaces at 20-35, then the blob text
        // from offset 36, which is where colTextSubheaderOverhead's 36 bytes end.
        for (TextBlob blob : textBlobs.blobs) {
            int textLen = 28 + 20 + blob.used;
            Subheader textSh = new Subheader(SIG_COL_TEXT, textLen);
            int textRemainder = textLen - 20;
            putShort(textSh.data, 8, (short) textRemainder);
            Arrays.fill(textSh.data, 20, 36, (byte) 0x20);
            System.arraycopy(blob.data, 0, textSh.data, 36, blob.used);
            colTextShs.add(textSh);
        }

        // The same two-or-more-columns test is repeated in buildRowSizeSubheader and in
        // beginWrite's field 584, so they agree.
        boolean hasColList = varCount >= 2;
        Subheader colListSh = null;
        if (hasColList) {
            colListSh = buildColListSubheader(varCount);
        }

        int firstColTextLen = colTextShs.isEmpty() ? 0 : colTextShs.get(0).data.length;
        // The counts subheader stores this length minus 20, the same value the first text
        // subheader holds at its offset 8.
        Subheader countsSh = buildCountsSubheader(firstColTextLen,
                hasColList);

        // Final order: row size, column size, counts, text, names, attributes, optional column
        // list, then one format subheader per variable.
        result.add(rowSizeSh);
        result.add(colSizeSh);
        result.add(countsSh);
        result.addAll(colTextShs);
        result.add(colNameSh);
        result.add(colAttrsSh);
        if (colListSh != null) {
            result.add(colListSh);
        }
        for (Subheader sh : colFormatShs) {
            result.add(sh);
        }

        // Subheader count plus three
        putLong(rowSizeSh.data, 16, result.size() + 3);

        // Example: one variable and one blob give 7 subheaders, so offset 16 of the row-size
        // subheader holds 10.
        return result;
    }

    private Subheader buildRowSizeSubheader(final TextBlobArray textBlobs) {
        // Reads rowLength, rowCount and pageSize from the current beginWrite pass; offset 120 is
        // patched later by beginWrite.
        int len = ROW_SIZE_LEN;
        Subheader sh = new Subheader(SIG_ROW_SIZE, len);

        putLong(sh.data, 8, 240);
        putLong(sh.data, 32, 2240529);
        putLong(sh.data, 40, rowLength);
        putLong(sh.data, 48, rowCount);
        putLong(sh.data, 72, variables.size());
        // col_list_size = total_sub_len - 28
        boolean hasColList = variables.size() >= 2;
        // A throwaway column list subheader is built only to measure it; e.g. 2 columns give total
        // 54 and store 26.
        if (hasColList) {
            int colListLen = buildColListSubheader(variables.size()).data.length;
            putLong(sh.data, 88, colListLen - 28);
        }
        int sumNameLen = 0;
        for (WriterVariable v : variables) {
            // Counts encoded bytes in the chosen charset, whereas maxNameLen below counts Java
            // chars.
            sumNameLen += v.getName().getBytes(charset).length;
        }
        putLong(sh.data, 96, sumNameLen);
        putLong(sh.data, 104, pageSize);
        // Fills bytes 128-143 with 0xFF.
        Arrays.fill(sh.data, 128, 144, (byte) 0xFF);

        if (fileLabel != null && !fileLabel.isEmpty()) {
            TextRef ref = textBlobs.addString(fileLabel);
            // The label reference sits at 808 - 130 = 678.
            putTextRef(sh.data, len - 130, ref);
        }

        // Fixed fields near the end of the subheader
        putShort(sh.data, len - 134, (short) 8);
        putShort(sh.data, len - 132, (short) 4);
        putShort(sh.data, len - 122, (short) 20);
        putShort(sh.data, len - 120, (short) 8);
        putShort(sh.data, len - 110, (short) 12);
        putShort(sh.data, len - 108, (short) 8);
        putShort(sh.data, len - 104, (short) 28);
        putShort(sh.data, len - 102, (short) 8);
        putShort(sh.data, len - 64, (short) 4);
        putShort(sh.data, len - 62, (short) 1);
        putShort(sh.data, len - 60, (short) 1);

        // Longest variable name and label
        int maxNameLen = 0;
        // Both maxima count chars of the Java strings; a variable with a null label does not raise
        // maxLabelLen.
        int maxLabelLen = 0;
        for (WriterVariable v : variables) {
            maxNameLen = Math.max(maxNameLen, v.getName().length());
            String lbl = v.getLabel();
            if (lbl != null) {
                maxLabelLen = Math.max(maxLabelLen, lbl.length());
            }
        }
        putShort(sh.data, len - 58, (short) maxNameLen);
        putShort(sh.data, len - 56, (short) maxLabelLen);

        // Stored at 808 - 14 = 794.
        putShort(sh.data, len - 14, (short) PAGE_TYPE_DATA);
        return sh;
    }

    private Subheader buildColListSubheader(final int colCount) {
        // Content is at least 26 bytes, padded to an even length.
        int contentLen = Math.max(26, 8 + 4 * colCount);
        // 8 + 4n is always even and so is 26, so this step only matters if the formula changes.
        // Examples: 2 columns give 26, 5 give 28, 10 give 48.
        if (contentLen % 2 != 0) {
            contentLen++; // pad to even
        }
        int totalLen = 28 + contentLen;
        Subheader sh = new Subheader(SIG_COL_LIST, totalLen);
        int remainder = totalLen - 20;
        putShort(sh.data, 8, (short) remainder);
        // The content length goes at 16 and the column count at 24, 26 and 30, with 1 at 28.
        putLong(sh.data, 16, contentLen);
        putShort(sh.data, 24, (short) colCount);
        putShort(sh.data, 26, (short) colCount);
        putShort(sh.data, 28, (short) 1);
        putShort(sh.data, 30, (short) colCount);
        return sh;
    }

    private Subheader buildCountsSubheader(final int colTextLen,
                                           final boolean hasColList) {
        Subheader sh = new Subheader(SIG_COUNTS, COUNTS_LEN);

        // Matches the remainder value stored at offset 8 of the first text subheader.
        putLong(sh.data, 8, colTextLen - 20);
        // Becomes 4 when a column list subheader exists, otherwise 3.
        int sdf = hasColList ? 4 : 3;
        putLong(sh.data, 16, sdf);
        putLong(sh.data, 24, 7);

        // Fixed size/count fields
        putLong(sh.data, 112, 1804);
        putLong(sh.data, 120, -4);
        putLong(sh.data, 128, 1);
        putLong(sh.data, 136, 6);
        putLong(sh.data, 144, 1);
        putLong(sh.data, 152, 6);
        putLong(sh.data, 160, -3);
        putLong(sh.data, 168, 1);
        putLong(sh.data, 176, 4);
        putLong(sh.data, 184, 1);
        putLong(sh.data, 192, 4);
        putLong(sh.data, 200, -1);
        putLong(sh.data, 208, 1);
        putLong(sh.data, 216, 5);
        putLong(sh.data, 224, 1);
        putLong(sh.data, 232, 5);

        putLong(sh.data, 240, -2);
        // These four slots stay zero when there is no column list subheader.
        if (hasColList) {
            putLong(sh.data, 248, 1);
            putLong(sh.data, 256, 7);
            putLong(sh.data, 264, 1);
            putLong(sh.data, 272, 7);
        }

        putLong(sh.data, 280, -5);
        putLong(sh.data, 320, -6);
        putLong(sh.data, 360, -7);

        return sh;
    }

    // Encoders
    // =========================================================================

    private byte[] encodeRow(final @Nullable Object[] values) {
        byte[] rowBuf = new byte[rowLength];
        // Pre-fill CHARACTER columns with spaces (SAS blank padding convention)
        for (int i = 0; i < variables.size(); i++) {
            // Pre-filling makes short or null character values end in spaces rather than zero
            // bytes.
            if (variables.get(i).getType() == VariableType.CHARACTER) {
                Arrays.fill(rowBuf, varRowOffsets[i], varRowOffsets[i] + variables.get(i).getWidth(), (byte) 0x20);
            }
        }
        // For numerics, null becomes the standard missing value, a Number uses doubleValue, and
        // anything else is parsed from toString; non-numeric text throws NumberFormatException.
        // The 8-byte double is written little-endian at the column offset.
        for (int i = 0; i < variables.size(); i++) {
            WriterVariable variable = variables.get(i);
            int offset = varRowOffsets[i];
            Object val = values[i];
            if (variable.getType() == VariableType.NUMERIC) {
                double d;
                if (val == null) {
                    d = missingDouble();
                } else if (val instanceof Number) {
                    d = ((Number) val).doubleValue();
                } else {
                    d = Double.parseDouble(val.toString());
                }
                ByteBuffer.wrap(rowBuf, offset, 8)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putDouble(d);
            } else {
                // A byte[] is copied raw, and any other value is encoded with the charset; either
                // is cut to the column width in bytes, so longer values are truncated.
                if (val != null) {
                    byte[] strBytes = (val instanceof byte[])
                            ? (byte[]) val
                            : val.toString().getBytes(charset);
                    int copyLen = Math.min(strBytes.length,
                            variable.getWidth());
                    System.arraycopy(strBytes, 0, rowBuf, offset, copyLen);
                }
                // null CHARACTER is left as the pre-filled space byte from the start of encodeRow
            }
        }
        return rowBuf;
    }

    private List<List<Subheader>> packSubheadersIntoPages(
            final List<Subheader> subheaders) {
        // Pack subheaders into pages. Each returned sub-list fits on one page; all but
        // the last become META pages, the last goes on the MIX page.
        List<List<Subheader>> pages = new ArrayList<>();
        List<Subheader> current = new ArrayList<>();
        // The first page's count starts with the sentinel pointer every page needs.
        int bytesUsed = SHP_POINTER_SIZE; // truncated sentinel pointer
        int capacity = pageSize - PAGE_HEADER_SIZE;

        for (Subheader sh : subheaders) {
            int needed = sh.data.length + SHP_POINTER_SIZE;
            // A subheader that does not fit starts a new group, but an empty group always accepts
            // it, so an oversized subheader still goes onto a page by itself.
            if (bytesUsed + needed > capacity && !current.isEmpty()) {
                pages.add(current);
                current = new ArrayList<>();
                bytesUsed = 0;
            }
            current.add(sh);
            bytesUsed += needed;
        }
        if (!current.isEmpty()) {
            pages.add(current);
        }
        return pages;
    }

    private void writeSubheaderPage(final List<Subheader> subheaders,
                                    final int pageType) throws IOException {
        byte[] page = new byte[pageSize];

        // Subheader data is packed backward from the page end while pointers grow forward from
        // byte 40; the free gap lies between them.
        int shpDataOffset = pageSize;
        int shpPtrOffset = PAGE_HEADER_SIZE;

        for (Subheader sh : subheaders) {
            // The signature is stamped into the subheader's first bytes before the copy, so the
            // page gets the final bytes.
            writeSignature(sh);
            shpDataOffset -= sh.data.length;
            putLong(page, shpPtrOffset, shpDataOffset);
            putLong(page, shpPtrOffset + 8, sh.data.length);
            page[shpPtrOffset + 16] = 0; // compression
            // Text, name, attribute and list subheaders are typed 1; all others are typed 0.
            page[shpPtrOffset + 17] = (byte) subheaderType(sh.signature);
            shpPtrOffset += SHP_POINTER_SIZE;

            System.arraycopy(sh.data, 0, page, shpDataOffset, sh.data.length);
        }

        // Truncated sentinel pointer: marks end of the pointer array.
        // offset = shpDataOffset (current start of packed subheader data)
        // length = 0, compression = 1, type = 0.
        putLong(page, shpPtrOffset, shpDataOffset);
        putLong(page, shpPtrOffset + 8, 0);
        page[shpPtrOffset + 16] = 1;
        page[shpPtrOffset + 17] = 0; // type 0

        // shpCount field = actual_count + 1 to account for the truncated sentinel.
        int shpCount = subheaders.size() + 1;
        // Each page written, of any kind, consumes the next sequence number.
        int seqId = nextPageSeqId();
        putInt(page, 0x00, seqId);
        // The page type goes at 0x20, the block count at 0x22 and the subheader count at 0x24.
        putShort(page, 0x20, (short) pageType);
        putShort(page, 0x22, (short) shpCount); // block_count = shpCount for META/MIX pages
        putShort(page, 0x24, (short) shpCount);

        writeBytes(page);
    }

    private void writeMixPageHeader(final List<Subheader> subheaders,
                                    final int mixRowCount) throws IOException {
        byte[] page = new byte[pageSize];

        int shpDataOffset = pageSize;
        int shpPtrOffset = PAGE_HEADER_SIZE;

        // Same pointer and data layout as writeSubheaderPage, with rows placed in the gap.
        for (Subheader sh : subheaders) {
            writeSignature(sh);
            shpDataOffset -= sh.data.length;
            putLong(page, shpPtrOffset, shpDataOffset);
            putLong(page, shpPtrOffset + 8, sh.data.length);
            page[shpPtrOffset + 16] = 0; // compression
            page[shpPtrOffset + 17] = (byte) subheaderType(sh.signature);
            shpPtrOffset += SHP_POINTER_SIZE;

            System.arraycopy(sh.data, 0, page, shpDataOffset, sh.data.length);
        }

        // Truncated sentinel pointer ends the pointer array.
        putLong(page, shpPtrOffset, shpDataOffset);
        putLong(page, shpPtrOffset + 8, 0);
        page[shpPtrOffset + 16] = 1;
        page[shpPtrOffset + 17] = 0; // type 0
        // Advancing past the sentinel makes the row area begin right after it.
        shpPtrOffset += SHP_POINTER_SIZE;

        // shpCount field = actual_count + 1 to account for the truncated sentinel.
        // block_count = shpCount + rows.
        int shpCount = subheaders.size() + 1;
        // Example: 11 subheaders and 100 rows give shpCount 12 and 112 blocks.
        int totalBlocks = shpCount + mixRowCount;
        int seqId = nextPageSeqId();
        putInt(page, 0x00, seqId);
        putShort(page, 0x20, (short) PAGE_TYPE_MIX);
        putShort(page, 0x22, (short) totalBlocks);
        putShort(page, 0x24, (short) shpCount); // subheader count only

        int dataAreaStart = shpPtrOffset;
        int alignPad = (dataAreaStart % 8 != 0) ? (8 - dataAreaStart % 8) : 0;
        int rowDataStart = dataAreaStart + alignPad;

        // Only the part before the row slots is written now; writeRow streams the rows next.
        writeBytes(Arrays.copyOfRange(page, 0, rowDataStart));
        int rowDataEnd = rowDataStart + mixRowCount * rowLength;

        // The tail starts right after mixRowCount slots, so the page totals pageSize only if
        // exactly that many rows follow; rowDataEnd stays below the subheader data because
        // mixRowCount never exceeds the computed capacity.
        mixPageTail = Arrays.copyOfRange(page, rowDataEnd, pageSize);
    }

    private void writeSignature(final Subheader sh) {
        int sig32 = sh.signature;
        // Compares the signature as unsigned. 0xFFFFFFFD qualifies and is widened with its sign to
        // 8 bytes FD FF FF FF FF FF FF FF, while 0xF7F7F7F7 does not and is written as 4 bytes.
        if ((sig32 & 0xFFFFFFFFL) >= 0xFF000000L) {
            putLong(sh.data, 0, sig32);
        } else {
            putInt(sh.data, 0, sig32);
        }
    }

    private static int subheaderType(final int signature) {
        return (signature == SIG_COL_TEXT || signature == SIG_COL_NAME
                || signature == SIG_COL_ATTRS || signature == SIG_COL_LIST)
                ? 1 : 0;
    }

    private void writeDataPageHeader(final int pageRows) throws IOException {
        // Only the 40-byte header is written; rows follow it directly and padToPageBoundary
        // completes the page.
        byte[] header = new byte[PAGE_HEADER_SIZE];
        int pageSeqId = nextPageSeqId();
        putInt(header, 0x00, pageSeqId);
        putShort(header, 0x20, (short) PAGE_TYPE_DATA);
        putShort(header, 0x22, (short) pageRows);
        putShort(header, 0x24, (short) 0);
        writeBytes(header);
    }

    /**
     * 24 + 12 = 36, the offset at which buildSubheaders copies blob text into a text subheader.
     */
    private int colTextSubheaderOverhead() {
        // Bytes preceding the text in a column text subheader
        return COL_SIZE_LEN + 12;
    }

    // Missing value
    // =========================================================================

    /** Returns the SAS missing double for {@code .} (period); uses byte value 0x40. */
    public static double missingDouble() {
        return missingDouble(0x40);
    }

    /**
     * Returns the SAS missing double for a specific missing-value byte (A-Z = 0x41..0x5A,
     * {@code .} = 0x40, 0x3C; other values are treated as {@code .}). The resulting tag
     * appears in bits 40-47.
     */
    public static double missingDouble(final int missingByteValue) {
        // Mapping: 0x40 gives 254, 0x3C gives 255 and 0x41-0x5A give 253 down to 228 (e.g. 0x5A
        // gives 254 - 26). Any other value falls back to 254.
        int tag;
        if (missingByteValue == 0x3C) {
            tag = 255;
        } else if (missingByteValue == 0x40) {
            tag = 254;
        } else if (missingByteValue >= 0x41 && missingByteValue <= 0x5A) {
            tag = 254 - (missingByteValue - 0x40);
        } else {
            tag = 254;
        }
        // The top 16 bits all set make the value a NaN, and the tag occupies bits 40-47; e.g. tag
        // 254 yields the bits 0xFFFE000000000000.
        long bits = (long) 0xFFFF << 48 | ((long) (tag & 0xFF) << 40);
        return Double.longBitsToDouble(bits);
    }

    private static double sasTimestamp() {
        // Whole seconds between SasConstants.EPOCH and the current UTC time, as a double.
        return ChronoUnit.SECONDS.between(
                SasConstants.EPOCH, LocalDateTime.now(ZoneOffset.UTC));
    }

    private int nextPageSeqId() {
        // Pre-increment means the first page after the header gets fingerprint ^ 1, matching the
        // value beginWrite stores at offset 440.
        currentPageNumber++;
        return combinedFingerprint ^ currentPageNumber;
    }

    // Convenience methods
    // =========================================================================

    private static void putInt(final byte[] buf, final int offset, final int value) {
        // Little-endian like every field here; wrap throws IndexOutOfBoundsException when fewer
        // than 4 bytes remain after offset.
        ByteBuffer.wrap(buf, offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    }

    private static void putLong(final byte[] buf, final int offset, final long value) {
        ByteBuffer.wrap(buf, offset, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(value);
    }

    private static void putShort(final byte[] buf, final int offset, final short value) {
        ByteBuffer.wrap(buf, offset, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(value);
    }

    /**
     * Three little-endian shorts, 6 bytes in total; the values are cast to short.
     */
    private static void putTextRef(final byte[] buf, final int offset, final TextRef ref) {
        putShort(buf, offset, (short) ref.index);
        putShort(buf, offset + 2, (short) ref.offset);
        putShort(buf, offset + 4, (short) ref.length);
    }

    private void writeString(final byte[] buf, final int offset,
                             final String s, final int maxLen) {
        // Encodes with the writer's charset and copies at most maxLen bytes without padding, so
        // the rest of the field keeps its prior content.
        byte[] bytes = s.getBytes(charset);
        int len = Math.min(bytes.length, maxLen);
        System.arraycopy(bytes, 0, buf, offset, len);
    }

    private void writeBytes(final byte[] data) throws IOException {
        // All file output passes through here, which keeps bytesWritten exact for page padding.
        out.write(data);
        bytesWritten += data.length;
    }

    private void padToPageBoundary() throws IOException {
        // Example: after the header, whole pages, a 40-byte data header and 81 rows of 26 bytes,
        // the remainder is 2146, so 65536 - 2146 = 63390 zero bytes are written; an aligned
        // position writes nothing.
        long written = bytesWritten - FILE_HEADER_SIZE;
        long remainder = written % pageSize;
        if (remainder != 0) {
            byte[] pad = new byte[(int) (pageSize - remainder)];
            writeBytes(pad);
        }
    }

    // Inner classes
    // =========================================================================

    /** Reference to a text entry (blob index + offset + length). */
    private static class TextRef {
        /** Blob index. */
        final int index;

        /** Byte offset within the subheader. */
        final int offset;

        /** Byte length. */
        final int length;

        /**
         * Initializes a text reference.
         *
         * @param index  blob index
         * @param offset byte offset within the subheader
         * @param length byte length
         */
        TextRef(final int index, final int offset, final int length) {
            this.index = index;
            this.offset = offset;
            this.length = length;
        }
    }

    /** A single text blob for COLTEXT subheader packing. */
    private static class TextBlob {
        /** Blob data buffer. */
        byte[] data;

        /** Total capacity in bytes. */
        int capacity;

        /** Bytes currently used. */
        int used;

        /** Blob index. */
        int index;

        /**
         * Initializes a text blob.
         *
         * @param index    blob index
         * @param capacity capacity in bytes
         */
        TextBlob(final int index, final int capacity) {
            this.index = index;
            this.capacity = capacity;
            // Sized to the full capacity; only the first used bytes are copied into a text
            // subheader.
            this.data = new byte[capacity];
            this.used = 0;
        }
    }

    /** Manages a chain of text blobs; a new blob starts when the current one is full. */
    private class TextBlobArray {
        /**
         * The constructor adds blob 0, so this list is never empty and every blob yields a text
         * subheader.
         */
        final List<TextBlob> blobs = new ArrayList<>();
        final int blobCapacity;

        TextBlobArray(final int blobCapacity) {
            this.blobCapacity = blobCapacity;
            blobs.add(new TextBlob(0, blobCapacity));
        }

        TextRef addString(final String s) {
            byte[] bytes = s.getBytes(charset);
            int len = bytes.length;
            // Rounds up to a multiple of 4: "id" (2 bytes) takes 4, "DATASTEP" (8) takes 8 and "x"
            // (1) takes 4.
            int paddedLen = (len + 3) / 4 * 4;
            TextBlob blob = blobs.get(blobs.size() - 1);
            // A string whose padded size overflows the current blob starts a new blob; earlier
            // blobs are never revisited.
            if (blob.used + paddedLen > blob.capacity) {
                blob = new TextBlob(blobs.size(), blobCapacity);
                blobs.add(blob);
            }
            // The stored offset is used + 28 and the length is the unpadded byte count.
            TextRef ref = new TextRef(
                    blob.index, blob.used + 12 + 16, len);
            // Padding bytes are not written and stay zero from the array allocation.
            System.arraycopy(bytes, 0, blob.data, blob.used, len);
            blob.used += paddedLen;
            return ref;
        }
    }

    /** Temporary buffer for building a subheader before writing to page. */
    private static class Subheader {
        /** Subheader signature. */
        final int signature;

        /** Subheader data buffer. */
        final byte[] data;

        /**
         * Initializes a new subheader buffer.
         *
         * @param signature  subheader signature
         * @param len        total length in bytes
         */
        Subheader(final int signature, final int len) {
            this.signature = signature;
            // Zero-filled; writeSignature writes the signature bytes just before the subheader is
            // copied into a page.
            this.data = new byte[len];
        }
    }
}
