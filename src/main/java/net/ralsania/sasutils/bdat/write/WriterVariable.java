package net.ralsania.sasutils.bdat.write;

import net.ralsania.sasutils.VariableType;

import org.jspecify.annotations.Nullable;

/**
 * Variable (column) definition for a SAS7BDAT file being written.
 *
 * <p><b>Naming rules:</b> names must not be empty and must be at most 32 characters.
 *
 * <p><b>Widths:</b> character columns must be between 1 and 32767 bytes.
 * Numeric columns must have width 8 (IEEE 754 double).
 */
public class WriterVariable {

    private static final System.Logger LOGGER = System.getLogger(WriterVariable.class.getName());

    private final int index;
    private final String name;
    private final VariableType type;
    private final int width;

    private @Nullable String formatName;
    private int formatWidth;
    private int formatDecimals;
    private @Nullable String label;

    WriterVariable(int index, String name, VariableType type, int width) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Variable name must not be empty");
        }
        // The limit counts Java chars, not encoded bytes.
        if (name.length() > 32) {
            throw new IllegalArgumentException(
                "Variable name must not exceed 32 characters: " + name);
        }
        if (type == null) {
            throw new IllegalArgumentException("Variable type must not be null");
        }
        // Numeric columns accept exactly width 8; there is no shorter numeric storage here.
        if (type == VariableType.NUMERIC && width != 8) {
            throw new IllegalArgumentException(
                "Numeric variables must have width 8, got: " + width);
        }
        if (type == VariableType.CHARACTER && (width < 1 || width > 32767)) {
            throw new IllegalArgumentException(
                "Character variable width must be 1-32767, got: " + width);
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

    /** Column width in bytes. 8 for numeric columns. */
    public int getWidth() {
        return width;
    }

    public @Nullable String getFormatName() {
        return formatName;
    }

    public int getFormatWidth() {
        return formatWidth;
    }

    public int getFormatDecimals() {
        return formatDecimals;
    }

    /**
     * Sets the display format using a string like {@code "DATE9."} or {@code "BEST12."}.
     * Pass {@code null} or empty string to clear.
     *
     * @param format format string including trailing period, e.g. {@code "BEST12."}.
     */
    public void setFormat(String format) {
        if (format == null || format.isEmpty()) {
            this.formatName = null;
            this.formatWidth = 0;
            this.formatDecimals = 0;
        } else {
            parseFormat(format);
        }
    }

    /**
     * Sets the format components directly.
     *
     * @param name     format mnemonic (e.g. {@code "DATE"}), {@code null} to clear
     * @param width    display width in characters
     * @param decimals number of decimal places
     */
    public void setFormat(String name, int width, int decimals) {
        // Values are stored as given with no checks, so a null name clears only the format name
        // while width and decimals stay as passed.
        this.formatName = name;
        this.formatWidth = width;
        this.formatDecimals = decimals;
    }

    private void parseFormat(String format) {
        // Only the first dot splits the string: "COMMA10.2" gives name COMMA, width 10, decimals
        // 2.
        int dotIdx = format.indexOf('.');
        String beforeDot = (dotIdx >= 0) ? format.substring(0, dotIdx) : format;
        String afterDot = (dotIdx >= 0) ? format.substring(dotIdx + 1) : "";

        int nameEnd = beforeDot.length();
        // Trailing digits before the dot are the width, so "BEST12." yields BEST and 12. A string
        // made only of digits leaves an empty name.
        while (nameEnd > 0 && Character.isDigit(beforeDot.charAt(nameEnd - 1))) {
            nameEnd--;
        }
        this.formatName = beforeDot.substring(0, nameEnd);
        // These are reset before parsing, so a part that is absent or fails to parse reads as 0,
        // never as a value from an earlier format.
        this.formatWidth = 0;
        this.formatDecimals = 0;
        if (nameEnd < beforeDot.length()) {
            try {
                this.formatWidth = Integer.parseInt(beforeDot.substring(nameEnd));
            } catch (NumberFormatException e) {
                LOGGER.log(System.Logger.Level.TRACE, "format width not parseable; ignored", e);
            }
        }
        if (!afterDot.isEmpty()) {
            try {
                this.formatDecimals = Integer.parseInt(afterDot);
            } catch (NumberFormatException e) {
                LOGGER.log(System.Logger.Level.TRACE, "format decimals not parseable; ignored", e);
            }
        }
    }

    public @Nullable String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }
}
