/*
 * The README's example: writes a small worksheet through XlsxWorksheet into the .xlsx file named by
 * the first argument, then saves column-mapping rules into a map-backed store and reads them back.
 */
package example;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dhatim.fastexcel.Workbook;
import org.renranex.dbeaver.data.office.export.XlsxWorksheet;
import org.renranex.dbeaver.model.preferences.MapPreferenceStore;
import org.renranex.dbeaver.tools.transfer.database.DatabaseColumnRules;

public class Example {
    public static void main(String[] args) throws Exception {
        String[] formats = {null, "0.00", null, "yyyy-mm-dd hh:mm", "yyyy-mm-dd hh:mm", null};
        try (OutputStream file = Files.newOutputStream(Path.of(args[0]));
             XlsxWorksheet sheet = new XlsxWorksheet("Users")) {
            Workbook workbook = new Workbook(file, "Example", "1.0");
            sheet.addRow(0, new Object[] {"Name", "Score", "Active", "Created", "Updated", "Note"}, null, null, true);
            sheet.addRow(1, new Object[] {"Alice", 12.5, true, new Date(), LocalDateTime.of(2026, 12, 18, 9, 30), null},
                formats, new String[] {null, null, "C6EFCE", null, null, null}, false);
            sheet.addRow(2, new Object[] {"Bob", 7, false, new Date(0), LocalDateTime.of(2025, 1, 2, 3, 4), "new"},
                formats, null, false);
            sheet.write(workbook, "thin", "BOLD");
            workbook.finish();
        }
        System.out.println("Wrote " + args[0]);

        Map<String, String> values = new HashMap<>();
        MapPreferenceStore store = new MapPreferenceStore(values);
        new DatabaseColumnRules(true, Map.of("id", "user_id")).writeDefaults(store);
        System.out.println("Stored: " + values);
        System.out.println("Read back: " + DatabaseColumnRules.readDefaults(store));
        DatabaseColumnRules.EMPTY.writeDefaults(store);
        System.out.println(values.isEmpty() ? "Saving EMPTY reset the preference" : "Still stored: " + values);
    }
}
