package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's base data service: which rows of a base data entity an
 * organisation may use. Here a row is the org's when the org created it (createorg) or is given
 * it to use (useorg).
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityTypeId, Long orgId) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId);
    }
}
