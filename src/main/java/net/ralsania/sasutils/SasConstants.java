package net.ralsania.sasutils;

import java.time.LocalDateTime;

/**
 * Constants shared by the SAS dataset writers.
 */
public final class SasConstants {

    /** SAS date origin: SAS dates and datetimes count from 1 January 1960 00:00. */
    public static final LocalDateTime EPOCH = LocalDateTime.of(1960, 1, 1, 0, 0);

    private SasConstants() {}
}
