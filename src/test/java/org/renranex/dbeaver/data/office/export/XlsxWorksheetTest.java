package org.renranex.dbeaver.data.office.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dhatim.fastexcel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsxWorksheetTest {
    @TempDir
    Path dir;

    // Writes the rows through XlsxWorksheet into a new workbook and reads its one sheet back.
    private XSSFSheet write(XlsxWorksheet worksheet) throws Exception {
        Path file = dir.resolve("out.xlsx");
        try (OutputStream output = Files.newOutputStream(file)) {
            Workbook workbook = new Workbook(output, "test", "1.0");
            worksheet.write(workbook, "thin", "BOLD");
            workbook.finish();
        }
        return new XSSFWorkbook(file.toFile()).getSheetAt(0);
    }

    @Test
    void writesTypedStyledCellsWithDimensionAndWidths() throws Exception {
        LocalDateTime time = LocalDateTime.of(2026, 12, 18, 9, 30);
        XSSFSheet sheet;
        try (XlsxWorksheet worksheet = new XlsxWorksheet("Data")) {
            worksheet.addRow(0, new Object[] {"Name"}, null, null, true);
            worksheet.addRow(2, new Object[] {"x".repeat(300), 12.5, true, Date.from(time.atZone(ZoneId.systemDefault()).toInstant()),
                time, null, Double.NaN}, new String[] {null, "0.00", null, null, null, null, null},
                new String[] {"FFFF00", null, null, null, null, null, null}, false);
            worksheet.addRow(5, new Object[0], null, null, false);
            sheet = write(worksheet);
        }
        assertEquals("A1:G3", sheet.getCTWorksheet().getDimension().getRef());
        assertEquals(255 * 256, sheet.getColumnWidth(0));
        assertEquals(10 * 256, sheet.getColumnWidth(2));

        assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
        assertTrue(sheet.getRow(0).getCell(0).getCellStyle().getFont().getBold());
        XSSFRow row = sheet.getRow(2);
        assertFalse(row.getCell(0).getCellStyle().getFont().getBold());
        assertEquals("FFFFFF00", row.getCell(0).getCellStyle().getFillForegroundColorColor().getARGBHex());
        assertEquals(12.5, row.getCell(1).getNumericCellValue());
        assertEquals("0.00", row.getCell(1).getCellStyle().getDataFormatString());
        assertTrue(row.getCell(2).getBooleanCellValue());
        assertEquals(time, row.getCell(3).getLocalDateTimeCellValue());
        assertEquals(time, row.getCell(4).getLocalDateTimeCellValue());
        assertEquals("", row.getCell(5).getStringCellValue());
        assertEquals(BorderStyle.THIN, row.getCell(5).getCellStyle().getBorderBottom());
        assertEquals(CellType.STRING, row.getCell(6).getCellType());
        assertEquals("NaN", row.getCell(6).getStringCellValue());
    }

    @Test
    void rowOutsideTheGridThrowsAndSpoolsNothing() throws Exception {
        try (XlsxWorksheet worksheet = new XlsxWorksheet("Data")) {
            assertThrows(IOException.class, () -> worksheet.addRow(-1, new Object[] {1}, null, null, false));
            assertThrows(IOException.class, () -> worksheet.addRow(1_048_576, new Object[] {1}, null, null, false));
            assertThrows(IOException.class, () -> worksheet.addRow(0, new Object[16_385], null, null, false));
            assertEquals(-1, write(worksheet).getLastRowNum());
        }
    }

    @Test
    void closeDeletesTheSpool() throws Exception {
        long before = spools();
        XlsxWorksheet worksheet = new XlsxWorksheet("Data");
        assertEquals(before + 1, spools());
        worksheet.close();
        assertEquals(before, spools());
    }

    private static long spools() throws IOException {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(file -> file.toString().endsWith(".rows")).count();
        }
    }
}
