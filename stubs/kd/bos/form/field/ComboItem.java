// Stand-in for the host platform's class: an option of a combo field.
package kd.bos.form.field;

public class ComboItem {

    private final String value;

    public ComboItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
