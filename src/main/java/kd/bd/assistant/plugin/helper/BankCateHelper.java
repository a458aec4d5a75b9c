package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Finds the bank category (bd_bankcate) of a bank.
 */
public class BankCateHelper {

    /**
     * The category whose name the bank's name starts with, else the one whose number the unified
     * code starts with; null when none matches.
     */
    public static DynamicObject findBankCate(String name, String unionNumber) {
        DynamicObject[] bankCates = BusinessDataServiceHelper.load("bd_bankcate", "id,number,name,logo", null);
        for (DynamicObject bankCate : bankCates) {
            String cateName = bankCate.getString("name");
            if (name != null && !StringUtils.isBlank(cateName) && name.startsWith(cateName)) {
                return bankCate;
            }
        }
        for (DynamicObject bankCate : bankCates) {
            String cateNumber = bankCate.getString("number");
            if (unionNumber != null && !StringUtils.isBlank(cateNumber) && unionNumber.startsWith(cateNumber)) {
                return bankCate;
            }
        }
        return null;
    }
}
