/*
 * Tests the save of bd_accountbanks accounts through the operation service, and the
 * virtual-account validator called directly. The class does not extend Seed, so seed() clears the
 * store itself and then stores two currencies, a company and a bank. acct builds unsaved accounts
 * whose currency entry always starts with CNY. save returns one operation's messages in order, so
 * an empty list means every account passed.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BankAccountSaveOpTest {

    /**
     * Reset and re-stored before each test, then shared by acct and the tests.
     */
    private DynamicObject cny, usd, company, bank;

    @BeforeEach
    void seed() {
        ORM.clear();
        cny = stored("bd_currency", "CNY");
        usd = stored("bd_currency", "USD");
        company = stored("bos_org", "C1");
        bank = stored("bd_bebank", "B1");
    }

    /**
     * Only the name is set. The returned object carries the primary key after the save, which the
     * tests read.
     */
    private static DynamicObject stored(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A CNY account; each virtual row is {account, open bank, linked account}. */
    private DynamicObject acct(String number, DynamicObject def, Object[]... virtuals) {
        // The currency entry always starts with a CNY row, so a USD default sits outside the
        // account's currencies unless a USD row is added.
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        acct.set("company", company);
        acct.set("bankaccountnumber", number);
        acct.set("defaultcurrency", def);
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        // Virtual rows are numbered from 1 in argument order; a two-element row leaves
        // virtualbankaccount null.
        int seq = 1;
        for (Object[] v : virtuals) {
            DynamicObject row = acct.getDynamicObjectCollection("virtualentity").addNew();
            row.set("seq", seq++);
            row.set("virtualaccount", v[0]);
            row.set("openbank", v[1]);
            row.set("virtualbankaccount", v.length > 2 ? v[2] : null);
        }
        return acct;
    }

    private static List<String> save(DynamicObject... accts) {
        return OperationServiceHelper.executeOperate("save", "bd_accountbanks", accts, OperateOption.create()).getAllErrorOrValidateInfo()
                .stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveFillsCurrenciesOrgsAndBankFunctions() {
        // multi has default USD and currency rows CNY then USD. The expected currencyname
        // "USD,CNY" puts the default first.
        DynamicObject multi = acct("6222", usd);
        multi.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        multi.set("issetbankinterface", true);
        // With the bank interface on and "query,pay", the expected entry has five rows in a fixed
        // order. Rows for the listed functions are enabled and have a predicted open date; the
        // others are disabled and have none.
        multi.set("bebankfunc", "query,pay");
        multi.set("opendate", new Date());
        // single has a hand-added "pay" row but no bank interface flag, and the check below
        // expects its entry to be empty after the save.
        DynamicObject single = acct("6333", cny);
        single.getDynamicObjectCollection("entry").addNew().set("e_bankfunction", "pay");
        // The two caches use different key shapes, without and with "#". The save is expected to
        // clear both.
        String key = "am_accountbank" + company.getPkValue();
        AppCache.get("basedatafilter").put(key, "x");
        AppCache.get("basedatauserange").put("am_accountbank#" + company.getPkValue(), "x");

        assertTrue(save(multi, single).isEmpty());
        DynamicObject m = ORM.get("bd_accountbanks", multi.getPkValue());
        assertEquals("USD,CNY", m.getString("currencyname"));
        assertTrue(m.getBoolean("ismulcurrency"));
        // org and createorg both take the company, and number takes the bank account number.
        assertEquals(company.getPkValue() + "," + company.getPkValue() + ",6222", m.getLong("org") + "," + m.getLong("createorg") + "," + m.getString("number"));
        StringBuilder rows = new StringBuilder();
        for (DynamicObject e : m.getDynamicObjectCollection("entry")) {
            rows.append(e.getInt("seq")).append(e.getString("e_bankfunction")).append(e.getBoolean("e_enable"))
                    .append(e.get("e_predictopendate") != null).append(' ');
        }
        assertEquals("1querytruetrue 2paytruetrue 3receiptfalsefalse 4ecdfalsefalse 5proxyinquiryfalsefalse ", rows.toString());
        DynamicObject s = ORM.get("bd_accountbanks", single.getPkValue());
        assertEquals("CNY", s.getString("currencyname"));
        assertFalse(s.getBoolean("ismulcurrency"));
        assertTrue(s.getDynamicObjectCollection("entry").isEmpty());
        assertNull(AppCache.get("basedatafilter").get(key));
        assertNull(AppCache.get("basedatauserange").get("am_accountbank#" + company.getPkValue()));

        // Re-saving with only "receipt" keeps five rows: row 1 (query) becomes disabled and row 3
        // (receipt) enabled.
        m.set("bebankfunc", "receipt");
        assertTrue(save(m).isEmpty());
        List<DynamicObject> entry = ORM.get("bd_accountbanks", multi.getPkValue()).getDynamicObjectCollection("entry");
        assertEquals("5falsetrue", entry.size() + "" + entry.get(0).getBoolean("e_enable") + entry.get(2).getBoolean("e_enable"));
    }

    @Test
    void saveValidatorRefusesWhatTheSaveCannotUse() {
        // held and closed are stored first so that the accounts saved afterwards are compared
        // against them.
        DynamicObject held = acct("7000", cny);
        DynamicObject closed = acct("7001", cny);
        closed.set("acctstatus", "closed");
        SaveServiceHelper.save(new DynamicObject[] {held, closed});
        DynamicObject noCompany = acct("1", cny);
        noCompany.set("company", null);
        // One message per account, in order: no company, a blank " " number, no default currency,
        // USD default while only CNY is held, and number 7000 already taken by held.
        assertEquals("[所属公司不能为空。, 账号不能为空。, 默认币别不能为空。, 默认币别必须是账户的币别之一。, 账号“7000”已存在。]", save(noCompany, acct(" ", cny), acct("2", null),
                acct("3", usd), acct("7000", cny)).toString());
        // Reusing the closed account's number passes, and re-saving held is not a duplicate of
        // itself.
        assertTrue(save(acct("7001", cny), held).isEmpty());
    }

    @Test
    void virtualAccountChecks() {
        // other holds V1 at bank and V2 with no bank; closed holds V3 and has the closed status.
        DynamicObject other = acct("8000", cny, new Object[] {"V1", bank}, new Object[] {"V2", null});
        DynamicObject closed = acct("8001", cny, new Object[] {"V3", bank});
        closed.set("acctstatus", "closed");
        SaveServiceHelper.save(new DynamicObject[] {other, closed});

        // Four messages in total, for: an empty virtual account, V9 twice in one account, V1 held
        // by other, and V2 held by other.
        assertEquals(4, save(acct("1", cny, new Object[] {"", bank}),
                acct("2", cny, new Object[] {"V9", bank}, new Object[] {"V9", bank}),
                acct("3", cny, new Object[] {"V1", bank}),
                acct("4", cny, new Object[] {"V2", null})).size());
        // This passes: V3 belongs only to a closed account, the two V9 rows differ in open bank,
        // and other is checked against its own rows.
        assertTrue(save(acct("5", cny, new Object[] {"V3", bank},
                new Object[] {"V9", bank}, new Object[] {"V9", null}), other).isEmpty());

        // A change application excludes the row's linked account, not its own id.
        BankAcctVirtualValidator validator = new BankAcctVirtualValidator();
        // V1 links to other, which holds V1, while V2 links to closed although other holds V2. The
        // single expected error fits V2.
        DynamicObject apply = acct("9", cny, new Object[] {"V1", bank, other}, new Object[] {"V2", null, closed});
        validator.initialize("am_changeapply", "save", new ExtendedDataEntity[] {new ExtendedDataEntity(apply)});
        validator.validate();
        assertEquals(1, validator.getValidateResult().getAllErrorInfo().size());
    }
}
