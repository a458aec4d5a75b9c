// Stand-in for the host platform's class: an entity type with its primary key. The stand-in has
// no metadata of its own: the key's DB type is 12 (VARCHAR) when the entity's stored keys are
// strings, else -5 (BIGINT).
package kd.bos.entity;

import kd.bos.orm.ORM;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public PrimaryKey getPrimaryKey() {
        return new PrimaryKey(ORM.keys(getName()).stream().anyMatch(k -> k instanceof String) ? 12 : -5);
    }

    /** The primary key property. */
    public static class PrimaryKey {

        private final int dbType;

        PrimaryKey(int dbType) {
            this.dbType = dbType;
        }

        public int getDbType() {
            return dbType;
        }
    }
}
