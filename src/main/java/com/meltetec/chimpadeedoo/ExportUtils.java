/*
 * Writes a list of subscriptions to a new CSV file in external storage, with one column per merge
 * var stored for the given list. Each subscription is first turned into a key-to-value map of its
 * merge fields. The header row holds the merge var tags, and each data row looks up its cells by
 * those same tags. Returns the file, or null when writing fails.
 */
package com.meltetec.chimpadeedoo;

import android.content.Context;
import android.os.Environment;

import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.api.MergeField;
import com.meltetec.api.MergeVar;
import com.meltetec.chimpadeedoo.model.Subscription;
import com.makario.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportUtils {

    public static File dumpCSV(Context context, String listId, List<Subscription> subscriptions) {
        // The current time in milliseconds goes into the file name, so each export gets its own
        // file.
        File csvFile = new File(Environment.getExternalStorageDirectory(), "Chimpadeedoo_export_" + System.currentTimeMillis() + ".csv");

        List<Map<String, String>> rows = new ArrayList<>();
        for (Subscription s : subscriptions) {
            Map<String, String> row = new HashMap<>();
            for (MergeField mf : s.mergeFields)
                row.put(mf.key, String.valueOf(mf.value));
            rows.add(row);
        }

        Database db = null;
        try {
            db = new Database(context);
            FileWriter csvWriter = new FileWriter(csvFile);

            // The stored merge vars set the column order and which columns appear, so merge fields
            // whose key is not among their tags are left out.
            List<MergeVar> mvs = db.getMergeVarsAsList(listId);
            StringBuilder sb = new StringBuilder();
            for (MergeVar mv : mvs) {
                // A comma goes before every tag except the first, so a header of tags A, B and C
                // reads "A,B,C".
                if (sb.length() > 0) sb.append(",");
                sb.append(mv.getTag());
            }
            csvWriter.append(sb.toString() + "\n");
            for (Map<String, String> data : rows) {
                sb = new StringBuilder();
                for (int i = 0; i < mvs.size(); i++) {
                    MergeVar mv = mvs.get(i);
                    String value = data.get(mv.getTag());
                    // A missing tag becomes an empty cell, so every row has as many columns as the
                    // header.
                    if (value == null) value = "";
                    sb.append(DataManager.csvValue(value));
                    // With three merge vars, commas follow only indices 0 and 1.
                    if (i < mvs.size() - 1)
                        sb.append(",");
                }
                csvWriter.append(sb.toString() + "\n");
            }

            csvWriter.flush();
            csvWriter.close();
        } catch (IOException e) {
            Logger.e("Could not export to CSV: " + e.toString());
            // Callers see a null return when the export has failed.
            return null;
        } finally {
            db.close();
        }

        return csvFile;
    }

}
