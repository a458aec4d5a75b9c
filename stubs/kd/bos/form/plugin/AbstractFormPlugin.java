// Stand-in for the host platform's class: the base of form plug-ins. During an import the model
// is the row being imported: its values are the row's own.
package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;

public class AbstractFormPlugin {

    private Model model;

    public Model getModel() {
        return model;
    }

    public void setModel(Map<String, Object> values) {
        this.model = new Model(values);
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** The form's data model. */
    public static class Model {

        private final Map<String, Object> values;

        Model(Map<String, Object> values) {
            this.values = values;
        }

        public Object getValue(String key) {
            return values.get(key);
        }

        public void setValue(String key, Object value) {
            values.put(key, value);
        }
    }
}
