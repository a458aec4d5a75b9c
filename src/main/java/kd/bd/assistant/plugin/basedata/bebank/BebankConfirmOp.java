/*
 * On the confirm operation, copies cloud-supplied province and city values into the bank's
 * provincetxt and citytxt and sets isfromcloud to "1". onPreparePropertys loads the five fields
 * that beginOperationTransaction reads and writes.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.StringUtils;

public class BebankConfirmOp extends AbstractOperationServicePlugIn {

    private static final String PROVINCETXT = "provincetxt";
    private static final String CITYTXT = "citytxt";

    private static final String PROVINCECLOUD = "provincecloud";
    private static final String CITYCLOUD = "citycloud";

    private static final String ISFROMCLOUD = "isfromcloud";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the cloud fields and target fields so that all of them are loaded on the entities
        // used in the transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(PROVINCETXT);
        fieldKeys.add(CITYTXT);
        fieldKeys.add(PROVINCECLOUD);
        fieldKeys.add(CITYCLOUD);
        fieldKeys.add(ISFROMCLOUD);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bebanks = e.getDataEntities();
        // 确认操作，修改数据时，判断是否是来自云平台的，
        // 是，更改省份、市的值并修改是否来自云平台
        for (DynamicObject bebank : bebanks) {
            // 省份云平台的有值
            if (StringUtils.isNotEmpty(bebank.getString(PROVINCECLOUD))) {
                bebank.set(PROVINCETXT, bebank.getString(PROVINCECLOUD));
                // 是否来自云平台 设置成 是
                bebank.set(ISFROMCLOUD, "1");
            }
            // Province and city are handled on their own. A non-empty city cloud value alone still
            // overwrites the city and sets the flag, while an empty cloud value leaves the
            // existing text and flag unchanged.
            if (StringUtils.isNotEmpty(bebank.getString(CITYCLOUD))) {
                // 市
                bebank.set(CITYTXT, bebank.getString(CITYCLOUD));
                // 是否来自云平台 设置成 是
                bebank.set(ISFROMCLOUD, "1");
            }
        }
    }
}
