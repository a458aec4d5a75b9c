/*
 * Checks each bank on save: a China mainland country needs both provincetxt and citytxt, Hong
 * Kong, Macao and Taiwan need only citytxt, and other countries are not checked. Both the country
 * decisions and the blank test rely on CountryHelper and isEmpty.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BebankSaveValidator extends AbstractValidator {

    public static final String BD_ASSISTANT_OPPLUGIN = "bd-assistant-opplugin";
    public static final String COUNTRY = "country";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject country = data.getDynamicObject(COUNTRY);
            String provinceTxt = data.getString("provincetxt");
            String cityTxt = data.getString("citytxt");
            // The mainland test comes first, so the city-only branch applies only when isChina is
            // false. Both missing fields can report an error for the same entity.
            boolean isChinaMainland = CountryHelper.isChina(country);
            if (isChinaMainland) {
                if (isEmpty(provinceTxt)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("省份(银企)字段不允许为空，请确认。","BebankSaveValidator_1",BD_ASSISTANT_OPPLUGIN));
                }
                if (isEmpty(cityTxt)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("城市(银企)字段不允许为空，请确认。","BebankSaveValidator_2",BD_ASSISTANT_OPPLUGIN));
                }
            } else {
                // 仅香港，澳门，台湾只校验城市
                if (isEmpty(cityTxt) && CountryHelper.isHkOrMoOrTwn(country)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("城市(银企)字段不允许为空，请确认。","BebankSaveValidator_2",BD_ASSISTANT_OPPLUGIN));
                }
            }
        }
    }

    /**
     * Treats null and whitespace-only text as empty. For example, "  " gives true and " a" gives
     * false.
     */
    public static boolean isEmpty(String s) {
        return (s == null) || (s.trim().length() == 0);
    }

}
