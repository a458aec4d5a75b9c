// Stand-in for the host platform's class: the log of one import file, by row index.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportLogger {

    /** Messages by row index. */
    public final Map<Integer, List<String>> messages = new TreeMap<>();

    /** Row indexes that failed. */
    public final Set<Integer> failed = new TreeSet<>();

    private int lastRow;

    public ImportLogger log(int rowIndex, String msg) {
        lastRow = rowIndex;
        messages.computeIfAbsent(rowIndex, r -> new ArrayList<>()).add(msg);
        return this;
    }

    public ImportLogger log(int rowIndex, Exception e) {
        return log(rowIndex, String.valueOf(e));
    }

    public ImportLogger logAll(int rowIndex, List<ImportLog> logs) {
        logs.forEach(l -> log(rowIndex, l.message));
        lastRow = rowIndex;
        return this;
    }

    public void fail() {
        failed.add(lastRow);
    }

    /** One message. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }
    }
}
