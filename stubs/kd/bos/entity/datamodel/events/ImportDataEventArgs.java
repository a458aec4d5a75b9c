// Stand-in for the host platform's class: the event after a row is imported into the model; the
// row can be cancelled with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs {

    private final Map<String, Object> sourceData;

    private boolean cancel;

    private int cancelRow;

    private List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Object getSourceData() {
        return sourceData;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancelMessages(int row, int col, List<String> messages) {
        this.cancelRow = row;
        this.cancelMessages = messages;
    }

    public int getCancelRow() {
        return cancelRow;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
