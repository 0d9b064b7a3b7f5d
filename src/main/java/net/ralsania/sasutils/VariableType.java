package net.ralsania.sasutils;

/**
 * Type of a SAS variable (column).
 */
public enum VariableType {

    /** Numeric column: a double-precision number. */
    NUMERIC,

    /** Character column: fixed-width text. */
    CHARACTER
}
