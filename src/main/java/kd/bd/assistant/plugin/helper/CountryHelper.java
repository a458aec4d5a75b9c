package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Tells countries apart by the country record's number. A null country is none of them.
 */
public class CountryHelper {

    private static final String CHINA = "CN";
    private static final String HONG_KONG = "HK";
    private static final String MACAU = "MO";
    private static final String TAIWAN = "TW";

    /** 中国大陆 */
    public static boolean isChina(DynamicObject country) {
        return country != null && CHINA.equals(country.getString("number"));
    }

    /** 中国香港、澳门、台湾 */
    public static boolean isHkOrMoOrTwn(DynamicObject country) {
        if (country == null) {
            return false;
        }
        String number = country.getString("number");
        return HONG_KONG.equals(number) || MACAU.equals(number) || TAIWAN.equals(number);
    }
}
