/*
 * Writes the same three rows twice, once to a sas7bdat file and once to a transport file. Both
 * writers follow one call order: set the dataset name, add the variables, begin with the row
 * count, write each row, then end.
 */
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.bdat.write.WriterBdat;
import net.ralsania.sasutils.xpt.write.WriterXpt;

/**
 * Writes the same few rows to {@code <folder>/sample.sas7bdat} and {@code <folder>/sample.xpt}
 * and prints the two paths.
 *
 * <pre>java -cp target/classes example/WriteSample.java &lt;folder&gt;</pre>
 */
public class WriteSample {

    /**
     * Values follow the variable order, ID then NAME; the third row's null ID goes to the writers
     * unchanged.
     */
    private static final Object[][] ROWS = {
        {1.0, "Alice"},
        {2.5, "Bob"},
        {null, "Carol"},
    };

    public static void main(String[] args) throws Exception {
        // Running without an argument throws here; an existing folder is accepted.
        Path folder = Files.createDirectories(Path.of(args[0]));

        Path bdat = folder.resolve("sample.sas7bdat");
        WriterBdat bdatWriter = new WriterBdat();
        bdatWriter.setDatasetName("sample");
        bdatWriter.addVariable("ID", VariableType.NUMERIC, 8);
        bdatWriter.addVariable("NAME", VariableType.CHARACTER, 20);
        try (OutputStream out = Files.newOutputStream(bdat)) {
            // The row count, 3 here, is given before any row is written.
            bdatWriter.beginWrite(out, ROWS.length);
            for (Object[] row : ROWS) {
                bdatWriter.writeRow(row);
            }
            // endWrite runs inside the try block, so it finishes before the stream closes.
            bdatWriter.endWrite();
        }

        Path xpt = folder.resolve("sample.xpt");
        WriterXpt xptWriter = new WriterXpt();
        xptWriter.setDatasetName("SAMPLE");
        xptWriter.addVariable("ID", VariableType.NUMERIC, 8);
        xptWriter.addVariable("NAME", VariableType.CHARACTER, 20);
        try (OutputStream out = Files.newOutputStream(xpt)) {
            xptWriter.beginWrite(out, ROWS.length);
            for (Object[] row : ROWS) {
                xptWriter.writeRow(row);
            }
            xptWriter.endWrite();
        }

        System.out.println(bdat);
        System.out.println(xpt);
    }
}
