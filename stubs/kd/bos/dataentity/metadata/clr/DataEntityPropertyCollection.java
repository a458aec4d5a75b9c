// Stand-in for the host platform's class: the property names of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashSet;

public class DataEntityPropertyCollection extends LinkedHashSet<String> {

    public boolean containsKey(String name) {
        return contains(name);
    }
}
