/*
 * Spools spreadsheet rows to a temporary file and later replays them into a fastexcel worksheet.
 * addRow encodes each row as a binary record and tracks column widths, the row span, the widest
 * row and the record count. write closes the spool, sets the sheet dimension and widths, decodes
 * every record into typed, styled cells, and finishes the sheet. close deletes the temporary file.
 * All addRow calls must come before write, because write closes the spool stream.
 */
package org.renranex.dbeaver.data.office.export;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dhatim.fastexcel.StyleSetter;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

public class XlsxWorksheet implements AutoCloseable {
    /**
     * Number of spooled records between worksheet flushes in write, so that pending rows go to the
     * workbook output in batches.
     */
    private static final int ROW_WINDOW = 100;

    private final String name;
    private final Path spool;
    private final DataOutputStream output;
    /**
     * Maps a column index to a width in characters, the largest clamped text length seen in that
     * column.
     */
    private final Map<Integer, Double> widths = new HashMap<>();
    /**
     * Holds one past the highest row index added, while rowCount counts records, so a row index
     * added twice is counted twice.
     */
    private int currentRow;
    private int rowCount;
    /**
     * Starts one past the highest row addRow accepts, so the first non-empty row always lowers it.
     */
    private int firstCellRow = 1_048_576;
    private int lastCellRow;
    private int columnCount;

    public XlsxWorksheet(String name) throws IOException {
        this.name = name;
        this.spool = Files.createTempFile("dbeaver-xlsx-", ".rows");
        try {
            this.output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(spool)));
        } catch (IOException exception) {
            // If the stream cannot be opened, the new temp file is removed, and a failed removal
            // is attached to the original exception as a suppressed one.
            try {
                Files.deleteIfExists(spool);
            } catch (IOException cleanupException) {
                exception.addSuppressed(cleanupException);
            }
            throw exception;
        }
    }

    public String getName() {
        return name;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public void addRow(
        int row,
        Object[] values,
        String[] formats,
        String[] backgrounds,
        boolean isHeader
    ) throws IOException {
        // Rejects rows outside the XLSX grid of 1,048,576 rows by 16,384 columns before anything
        // is spooled, so a rejected row leaves no partial record.
        if (row < 0 || row >= 1_048_576 || values.length > 16_384) {
            throw new IOException("XLSX row exceeds spreadsheet limits");
        }

        // Each record starts with the row index, the cell count and the header flag, and write
        // reads these fields back in the same order.
        output.writeInt(row);
        output.writeInt(values.length);
        output.writeBoolean(isHeader);

        // Cell type codes: 0 empty, 1 boolean, 2 number, 3 date, 4 local date-time, 5 text
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null) {
                output.writeByte(0);
            } else if (value instanceof Boolean b) {
                output.writeByte(1);
                output.writeBoolean(b);
            } else if (value instanceof Number number) {
                // Non-finite floating point values are written as text
                output.writeByte(!(number instanceof Double || number instanceof Float)
                    || Double.isFinite(number.doubleValue()) ? 2 : 5);
                writeString(output, number.toString());
            } else if (value instanceof Date date) {
                output.writeByte(3);
                output.writeLong(date.getTime());
            } else if (value instanceof LocalDateTime dateTime) {
                output.writeByte(4);
                writeString(output, dateTime.toString());
            } else {
                output.writeByte(5);
                writeString(output, value.toString());
            }
            writeString(output, formats == null ? null : formats[i]);
            writeString(output, backgrounds == null ? null : backgrounds[i]);
            if (value != null) {
                // Width is the text length plus two, clamped to 10..255 and kept at the column
                // maximum, so "abc" gives 10 and a 300-character value gives 255.
                widths.merge(i, Math.min(255.0, Math.max(10.0, value.toString().length() + 2.0)), Math::max);
            }
        }
        // Empty rows are still spooled but are left out of the dimension.
        if (values.length > 0) {
            firstCellRow = Math.min(firstCellRow, row);
            lastCellRow = Math.max(lastCellRow, row);
            columnCount = Math.max(columnCount, values.length);
        }

        currentRow = Math.max(currentRow, row + 1);
        rowCount++;
    }

    public void write(Workbook workbook, String border, String headerFont) throws IOException {
        // Closing flushes the buffered spool so that the reader below sees every record.
        output.close();
        Worksheet sheet = workbook.newWorksheet(name);
        if (columnCount > 0) {
            // The dimension spans rows firstCellRow..lastCellRow and columns 0..columnCount-1, so
            // rows 0 and 5 with up to 3 cells give (0,0) to (5,2).
            sheet.setDimension(firstCellRow, 0, lastCellRow, columnCount - 1);
        }
        widths.forEach(sheet::width);
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(spool)))) {
            for (int i = 0; i < rowCount; i++) {
                int row = input.readInt();
                int columns = input.readInt();
                boolean isHeader = input.readBoolean();
                for (int column = 0; column < columns; column++) {
                    // Type codes match addRow, and null cells become empty inline strings so they
                    // still get the border style.
                    switch (input.readByte()) {
                        case 0 -> sheet.inlineString(row, column, "");
                        case 1 -> sheet.value(row, column, input.readBoolean());
                        case 2 -> sheet.value(row, column, new BigDecimal(readString(input)));
                        // Epoch milliseconds become wall-clock time in the JVM's default zone.
                        case 3 -> sheet.value(row, column, LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(input.readLong()),
                            ZoneId.systemDefault()
                        ));
                        case 4 -> sheet.value(row, column, LocalDateTime.parse(readString(input)));
                        case 5 -> sheet.inlineString(row, column, readString(input));
                        default -> throw new IOException("Invalid XLSX spool cell type");
                    }
                    String format = readString(input);
                    String background = readString(input);
                    // Every cell gets the border, and format and fill are applied only when a
                    // non-null string was spooled for that cell.
                    StyleSetter style = sheet.style(row, column)
                        .borderStyle(border);
                    if (format != null) {
                        style.format(format);
                    }
                    if (background != null) {
                        style.fillColor(background);
                    }
                    if (isHeader) {
                        // An unrecognized font name leaves header cells with only border, format
                        // and fill.
                        switch (headerFont) {
                            case "BOLD" -> style.bold();
                            case "ITALIC" -> style.italic();
                            case "STRIKEOUT" -> style.strikethrough();
                            case "UNDERLINE" -> style.underlined();
                            default -> {
                            }
                        }
                    }
                    style.set();
                }
                // Counts records, not distinct rows, so flushes happen after records 100, 200 and
                // so on.
                if ((i + 1) % ROW_WINDOW == 0) {
                    sheet.flush();
                }
            }
        }
        sheet.finish();
    }

    @Override
    public void close() throws IOException {
        try {
            // The temp file is deleted even when closing the stream throws.
            output.close();
        } finally {
            Files.deleteIfExists(spool);
        }
    }

    // Writes a length-prefixed UTF-8 string; a length of -1 marks null
    private static void writeString(DataOutputStream output, String value) throws IOException {
        if (value == null) {
            output.writeInt(-1);
        } else {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            output.writeInt(bytes.length);
            output.write(bytes);
        }
    }

    /**
     * Mirrors writeString: a negative length returns null, and otherwise exactly that many bytes
     * are read and decoded as UTF-8.
     */
    private static String readString(DataInputStream input) throws IOException {
        int size = input.readInt();
        if (size < 0) {
            return null;
        }
        byte[] bytes = new byte[size];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
