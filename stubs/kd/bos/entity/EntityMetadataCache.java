// Stand-in for the host platform's class: entity metadata, one new type per call.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new BillEntityType(entity);
    }
}
