/*
 * Checks that a save of bd_projectparam runs submit and audit too. A plain save leaves both
 * records with status C. For each of the two steps, the Refuse validator is registered for that
 * step by writing into OperationServiceHelper's private REGISTRY through reflection. The save must
 * then throw a KDBizException carrying the message of each record, and leave status null when
 * submit is refused and B when audit is refused.
 */
package kd.bd.assistant.opplugin.wbs;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Properties;
import kd.bd.assistant.plugin.basedata.Seed;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import org.junit.jupiter.api.Test;

class ProjectParamSaveOpTest extends Seed {

    private static final String E = "bd_projectparam";

    /**
     * Refuses every entity of the step, with "no " and its number as the message.
     */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity d : dataEntities) {
                addErrorMessage(d, "no " + d.getValue("number"));
            }
        }
    }

    private static void save() {
        errors("save", E, obj(E, "number", "P1"), obj(E, "number", "P2"));
    }

    private static void assertStatus(String status) {
        // Two records are stored even when a later step is refused, since the save itself went
        // through.
        assertEquals(2, ORM.keys(E).size());
        ORM.keys(E).forEach(pk -> assertEquals(status, ORM.get(E, pk).get("status")));
    }

    @Test
    void saveSubmitsAndAuditsOrThrowsNestedErrors() throws Exception {
        save();
        assertStatus("C");
        // Registry keys take the form "entity.operation" and map to a validator class name, as
        // setProperty below shows.
        Field f = OperationServiceHelper.class.getDeclaredField("REGISTRY");
        f.setAccessible(true);
        Properties registry = (Properties) f.get(null);
        for (String op : new String[]{"submit", "audit"}) {
            // Clears storage, so each step starts with no records.
            ORM.clear();
            registry.setProperty(E + "." + op, Refuse.class.getName());
            try {
                String msg = assertThrows(KDBizException.class, ProjectParamSaveOpTest::save).getMessage();
                assertTrue(msg.contains("no P1") && msg.contains("no P2"), msg);
                assertStatus("submit".equals(op) ? null : "B");
            } finally {
                // Removed in finally, so the next step and later tests run without the refusing
                // validator.
                registry.remove(E + "." + op);
            }
        }
    }
}
