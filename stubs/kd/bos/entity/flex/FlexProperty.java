// Stand-in for the host platform's class: a flex property and its display style. The style's text
// form is plain: the display property's value.
package kd.bos.entity.flex;

public class FlexProperty {

    /** What a flex value shows. */
    public enum DisplayProperty {
        Number("1"), Name("2"), NumberAndName("3");

        private final String value;

        DisplayProperty(String value) {
            this.value = value;
        }

        public static DisplayProperty forValue(String value) {
            for (DisplayProperty p : values()) {
                if (p.value.equals(value) || p.name().equals(value)) {
                    return p;
                }
            }
            return Name;
        }
    }

    /** The display style, read from and written to its text form. */
    public class DisplayStyle {

        private DisplayProperty displayProperty;

        public DisplayStyle(String text) {
            this.displayProperty = text == null || text.isEmpty() ? null : DisplayProperty.forValue(text);
        }

        public void setDisplayProperty(DisplayProperty displayProperty) {
            this.displayProperty = displayProperty;
        }

        @Override
        public String toString() {
            return displayProperty == null ? "" : displayProperty.value;
        }
    }
}
