package net.ralsania.sasutils.xpt.write;

import net.ralsania.sasutils.VariableType;

/**
 * Variable (column) definition for an XPORT file being written.
 *
 * <p>Instances are created via {@link WriterXpt#addVariable}.
 *
 * <p><b>Naming rules:</b> names must not be empty and must be at most 32 characters.
 * The writer does not force case.
 *
 * <p><b>Widths:</b> numeric columns hold IBM double-precision values truncated to the
 * declared width (3–8 bytes).  Character columns are stored exactly as declared.
 */
public class WriterXptVariable {

    private static final System.Logger LOGGER = System.getLogger(WriterXptVariable.class.getName());

    private final int index;
    private final String name;
    private final VariableType type;
    private final int width;

    /**
     * Label and format default to "" rather than null, so the writer can call length() and copy
     * them without null checks.
     */
    private String label = "";
    private String format = "";
    private int formatWidth;
    private int formatDecimals;

    WriterXptVariable(int index, String name, VariableType type, int width) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Variable name must not be empty");
        }
        // Only the first 8 characters reach the NAMESTR record, and this limit counts Java chars.
        if (name.length() > 32) {
            throw new IllegalArgumentException(
                "Variable name must not exceed 32 characters: " + name);
        }
        if (type == null) {
            throw new IllegalArgumentException("Variable type must not be null");
        }
        // The writer copies only the first width bytes of the 8-byte IBM double, so width 3 keeps
        // the exponent byte and two fraction bytes.
        if (type == VariableType.NUMERIC && (width < 3 || width > 8)) {
            throw new IllegalArgumentException(
                "Numeric variable width must be 3-8, got: " + width);
        }
        // Character widths have no upper limit here.
        if (type == VariableType.CHARACTER && width < 1) {
            throw new IllegalArgumentException(
                "Character variable width must be at least 1, got: " + width);
        }
        this.index = index;
        this.name = name;
        this.type = type;
        this.width = width;
    }

    /** Zero-based column index. */
    public int getIndex() {
        return index;
    }

    /** Variable name (column header). */
    public String getName() {
        return name;
    }

    /** Variable type: {@link VariableType#NUMERIC} or {@link VariableType#CHARACTER}. */
    public VariableType getType() {
        return type;
    }

    /** Column width in bytes. */
    public int getWidth() {
        return width;
    }

    /** Human-readable label (max 40 bytes on write; truncated silently). */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the human-readable label.  Leave empty to omit.
     *
     * @param label label string (will be padded/truncated to 40 bytes on write)
     */
    public void setLabel(String label) {
        // A null label is stored as "", so getLabel never returns null.
        this.label = (label != null) ? label : "";
    }

    /** Display format name (e.g. {@code "DATE"}, {@code "BEST"}, {@code ""} for default). */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the display format using a string like {@code "DATE9."} or {@code "BEST12."}.
     *
     * @param format format string including trailing period, e.g. {@code "BEST12."}; empty or
     *               {@code null} clears the format.
     */
    public void setFormat(String format) {
        if (format == null || format.isEmpty()) {
            this.format = "";
            this.formatWidth = 0;
            this.formatDecimals = 0;
        } else {
            parseFormat(format);
        }
    }

    /**
     * Sets the format components directly.
     *
     * @param name     format mnemonic, e.g. {@code "DATE"}; empty string or {@code null} clears it
     * @param width    display width in characters
     * @param decimals number of decimal places
     */
    public void setFormat(String name, int width, int decimals) {
        // A null name is stored as "" and clears only the name; width and decimals are kept as
        // passed.
        this.format = (name != null) ? name : "";
        this.formatWidth = width;
        this.formatDecimals = decimals;
    }

    public int getFormatWidth() {
        return formatWidth;
    }

    public int getFormatDecimals() {
        return formatDecimals;
    }

    private void parseFormat(String fmt) {
        // Format string syntax: NAMEw.d or NAME.  e.g. DATE9., BEST12.
        int dotIdx = fmt.indexOf('.');
        String beforeDot = (dotIdx >= 0) ? fmt.substring(0, dotIdx) : fmt;
        String afterDot = (dotIdx >= 0) ? fmt.substring(dotIdx + 1) : "";

        // beforeDot = "DATE9" or just "DATE"
        int nameEnd = beforeDot.length();
        while (nameEnd > 0 && Character.isDigit(beforeDot.charAt(nameEnd - 1))) {
            nameEnd--;
        }
        this.format = beforeDot.substring(0, nameEnd);
        // These are reset first, so parts that are missing or fail to parse read as 0 instead of
        // keeping earlier values.
        this.formatWidth = 0;
        this.formatDecimals = 0;
        if (nameEnd < beforeDot.length()) {
            try {
                // A digit run too large for int throws here and leaves the width at 0.
                this.formatWidth = Integer.parseInt(beforeDot.substring(nameEnd));
            } catch (NumberFormatException e) {
                // ignore unparseable format width
                LOGGER.log(System.Logger.Level.TRACE, "format width not parseable; ignored", e);
            }
        }
        if (!afterDot.isEmpty()) {
            try {
                this.formatDecimals = Integer.parseInt(afterDot);
            } catch (NumberFormatException e) {
                // ignore unparseable format decimals
                LOGGER.log(System.Logger.Level.TRACE, "format decimals not parseable; ignored", e);
            }
        }
    }
}
