// Stand-in for the host platform's class: product settings; a blacklisted feature is a record of
// entity bos_blackfeature (product, feature).
package kd.bos.servicehelper.productsetting;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductSettingServiceHelper {

    public static boolean hasBlackFeature(String product, String feature) {
        return QueryServiceHelper.exists("bos_blackfeature", new QFilter("product", "=", product).and("feature", "=", feature).toArray());
    }
}
