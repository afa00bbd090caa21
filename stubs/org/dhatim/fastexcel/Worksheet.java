/*
 * Stand-in for fastexcel's Worksheet (see Workbook for why): holds cells until flush writes the
 * rows given so far, in order, into the sheet's part; finish ends the part.
 */
package org.dhatim.fastexcel;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

public class Worksheet {
    private static final LocalDate SERIAL_EPOCH = LocalDate.of(1899, 12, 30);

    final String name;
    final int index;
    private final Workbook workbook;
    private final Map<Integer, Double> widths = new TreeMap<>();
    private final Map<Integer, Map<Integer, Cell>> rows = new TreeMap<>();
    private String dimension;
    private boolean started;

    static final class Cell {
        Object value;
        int style;
    }

    Worksheet(Workbook workbook, String name, int index) {
        this.workbook = workbook;
        this.name = name;
        this.index = index;
    }

    public void setDimension(int top, int left, int bottom, int right) {
        dimension = reference(top, left) + ":" + reference(bottom, right);
    }

    public void width(int column, double width) {
        widths.put(column, width);
    }

    public void value(int row, int column, Boolean value) {
        cell(row, column).value = value;
    }

    public void value(int row, int column, Number value) {
        cell(row, column).value = value;
    }

    public void value(int row, int column, LocalDateTime value) {
        cell(row, column).value = value;
    }

    public void inlineString(int row, int column, String value) {
        cell(row, column).value = value;
    }

    public StyleSetter style(int row, int column) {
        return new StyleSetter(workbook, cell(row, column));
    }

    private Cell cell(int row, int column) {
        return rows.computeIfAbsent(row, r -> new TreeMap<>()).computeIfAbsent(column, c -> new Cell());
    }

    // Row 0, column 27 is "AB1".
    private static String reference(int row, int column) {
        StringBuilder letters = new StringBuilder();
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.append(row + 1).toString();
    }

    public void flush() throws IOException {
        StringBuilder xml = new StringBuilder();
        if (!started) {
            started = true;
            workbook.beginPart("xl/worksheets/sheet" + index + ".xml");
            xml.append("<worksheet xmlns=\"").append(Workbook.MAIN).append("\">");
            if (dimension != null) {
                xml.append("<dimension ref=\"").append(dimension).append("\"/>");
            }
            if (!widths.isEmpty()) {
                xml.append("<cols>");
                widths.forEach((column, width) -> xml.append("<col min=\"").append(column + 1).append("\" max=\"")
                    .append(column + 1).append("\" width=\"").append(width).append("\" customWidth=\"1\"/>"));
                xml.append("</cols>");
            }
            xml.append("<sheetData>");
        }
        rows.forEach((row, cells) -> {
            xml.append("<row r=\"").append(row + 1).append("\">");
            cells.forEach((column, cell) -> {
                xml.append("<c r=\"").append(reference(row, column)).append(cell.style > 0 ? "\" s=\"" + cell.style : "").append('"');
                if (cell.value instanceof String text) {
                    xml.append(" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(Workbook.escape(text)).append("</t></is></c>");
                } else if (cell.value instanceof Boolean bool) {
                    xml.append(" t=\"b\"><v>").append(bool ? 1 : 0).append("</v></c>");
                } else if (cell.value instanceof LocalDateTime time) {
                    // Date-times are days since the spreadsheet epoch, with the time of day as a fraction.
                    xml.append("><v>").append(ChronoUnit.DAYS.between(SERIAL_EPOCH, time.toLocalDate())
                        + time.toLocalTime().toNanoOfDay() / 86_400e9).append("</v></c>");
                } else {
                    xml.append(cell.value == null ? "/>" : "><v>" + cell.value + "</v></c>");
                }
            });
            xml.append("</row>");
        });
        rows.clear();
        workbook.write(xml.toString());
    }

    public void finish() throws IOException {
        flush();
        workbook.write("</sheetData></worksheet>");
        workbook.endPart();
    }
}
