/*
 * Runs before the upgrade SQL scripts and rewrites the JSON service config of a fixed set of event
 * subscriptions in t_evt_subscription so that signalemail is true. beforeExecuteSqlWithResult
 * wraps upgrade and reports progress and errors through UpgradeResult. upgrade looks up the ids
 * for the subscription numbers from getUpdateNumber and processes them in pages of 200. For each
 * page, callFserviceconfigUpgrade builds the new JSON per id and updateData writes the batch, also
 * setting fispreinsdata to '1'. Any exception is logged, stored as error info and rethrown as a
 * KDBizException.
 */
package kd.scm.src.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 寻源管理-事件订阅升级插件：将服务配置中的 signalemail 默认设置为允许发邮件
 */
public class SrcEvtSubscriptionUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SrcEvtSubscriptionUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行寻源管理-事件订阅旧数据升级。","SrcEvtSubscriptionUpgradePlugin_0", "scm-src-opplugin", new Object[0]));

            // The success flag mirrors upgrade's return value; a false result also copies the
            // accumulated progress text into the error info.
            boolean upgradeResult = this.upgrade(pProcessInfo, dbKey);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            // The final log holds the progress text gathered by upgrade, followed by the
            // completion message.
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。","SrcEvtSubscriptionUpgradePlugin_1", "scm-src-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据升级执行异常。","SrcEvtSubscriptionUpgradePlugin_2", "scm-src-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            // Rethrowing after recording the error makes the upgrade run itself fail, rather than
            // only returning an unsuccessful result.
            throw new KDBizException(result.getErrorInfo());
        }
    }

    private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        int pageSize = 200;
        DBRoute dbRoute = new DBRoute(dbKey);
        List<String> numberList = this.getUpdateNumber(dbRoute);
        // The numbers are already single-quoted SQL literals, so joining them with commas yields
        // the IN list directly.
        String numbers = String.join(",", numberList.stream().map(String::valueOf).toArray(String[]::new));
        // 1.获取所有ID
        String sqlAll = "select fid from t_evt_subscription where fnumber in(" + numbers + ")";
        try (DataSet dataSet1 = DB.queryDataSet("SrcEvtSubscriptionUpgradePlugin.upgrade", dbRoute, sqlAll, null)) {
            List<Object> idList = new ArrayList<>();
            dataSet1.forEach(row -> idList.add(row.getLong("fid")));
            pProcessInfo.append(ResManager.loadKDString("获取总数据量","SrcEvtSubscriptionUpgradePlugin_3", "scm-src-opplugin", new Object[0])).append(idList.size()).append("\n");
            int count = idList.size();
            // Ceiling division: 450 ids give 450/200 = 2 with remainder 50, so there are 3 pages
            // covering 0–199, 200–399 and 400–449.
            int totalPages = (count / pageSize);
            if (((count) % pageSize) != 0) {
                totalPages++;
            }

            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object> subIdList;
                // On the last, partial page the slice ends at the list size instead of running
                // past it.
                if (((pageIndex + 1) * pageSize) > idList.size()) {
                    subIdList = idList.subList(pageIndex * pageSize, idList.size());
                } else {
                    subIdList = idList.subList((pageIndex * pageSize), ((pageIndex + 1) * pageSize));
                }
                if (subIdList.isEmpty()) {
                    continue;
                }
                String ids = String.join(",", subIdList.stream().map(String::valueOf).toArray(String[]::new));
                // 2.获取serviceCofnig，存在时修改JSON中的signalemail
                String sql = "select fid,fserviceconfig from t_evt_subscription  where fid in (" + ids + ") ";
                Map<Object, Object> sqlParms = this.callFserviceconfigUpgrade(dbRoute, sql);
                // 3.更新SQL
                dbRoute = new DBRoute(dbKey);
                List<Object[]> parms = new ArrayList<>(sqlParms.size());
                for (Map.Entry<Object, Object> entry : sqlParms.entrySet()) {
                    // The parameter order matches the update statement: the config text fills
                    // fserviceconfig = ? first, and the id fills fid = ? second.
                    Object[] parm = new Object[2];
                    parm[0] = entry.getValue();
                    parm[1] = entry.getKey();
                    parms.add(parm);
                }
                // If a page yields nothing to write, upgrade returns true at once and any later
                // pages are not processed.
                if (parms.isEmpty()) {
                    return true;
                }
                this.updateData(dbRoute, parms);
            }
            return true;
        }
    }

    private Map<Object, Object> callFserviceconfigUpgrade(DBRoute dbRoute, String sql) {
        Map<Object, Object> sqlParms = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("SrcEvtSubscriptionUpgradePlugin.callFserviceconfigUpgrade", dbRoute,
                sql, null)) {
            if (dataSet != null) {
                Iterator<Row> iterator = dataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String serviceConfig = row.getString("fserviceconfig");
                    // Rows with a blank config are left out of the map, so they are not updated.
                    if (StringUtils.isNotBlank(serviceConfig)) {
                        JSONObject jsonObject = (JSONObject) JSONObject.parse(serviceConfig);
                        Object signalemail = jsonObject.get("signalemail");
                        // A false or missing signalemail is set to true. The cast requires a
                        // stored value to be a Boolean; any other type throws, and the exception
                        // reaches the catch in beforeExecuteSqlWithResult.
                        if (null != signalemail && !(boolean) signalemail) {
                            jsonObject.put("signalemail", true);
                            sqlParms.put(row.get("fid"), jsonObject.toJSONString());
                            continue;
                        }
                        if (null == signalemail) {
                            jsonObject.put("signalemail", true);
                            sqlParms.put(row.get("fid"), jsonObject.toJSONString());
                            continue;
                        }
                        // Configs already set to true are still added with their original text, so
                        // the update rewrites them unchanged but still sets fispreinsdata.
                        sqlParms.put(row.get("fid"), serviceConfig);
                    }
                }
            }
        }
        return sqlParms;
    }

    /**
     * Returns a fixed list of 27 subscription numbers, each already wrapped in single quotes for
     * direct use in the SQL IN list.
     */
    private List<String> getUpdateNumber(DBRoute dbRoute) {
        List<String> numberList = new ArrayList<>(32);
        numberList.add("'srm_pds_noticesupplier.audit.sendMsg'");
        numberList.add("'srm_pds_supencryptdetail.sendmsg.sendMsg'");
        numberList.add("'srm_src_selectsupplier.audit.sendMsg'");
        numberList.add("'srm_src_question.audit.sendMsg'");
        numberList.add("'srm_src_paymanage.audit.sendMsg'");
        numberList.add("'srm_pds_bidopendetail.sendmsg.sendMsg'");
        numberList.add("'srm_pds_encryptdetail.sendmsg.sendMsg'");
        numberList.add("'srm_src_compete.audit.sendMsg'");
        numberList.add("'srm_src_bidopen.audit.sendMsg'");
        numberList.add("'srm_src_project.audit.sendClarifyMsg'");
        numberList.add("'srm_src_memberclarify.sendmsg.sendMsg'");
        numberList.add("'srm_tnd_query.save.sendMsg'");
        numberList.add("'srm_tnd_reply.save.sendMsg'");
        numberList.add("'srm_tnd_clarify.save.sendMsg'");
        numberList.add("'srm_tnd_payment.submit.sendMsg'");
        numberList.add("'srm_src_project.audit.sendMsg'");
        numberList.add("'srm_src_scoreanalyse.return.sendMsg'");
        numberList.add("'srm_src_negotiatebill.audit.sendMsg'");
        numberList.add("'srm_sou_inquiry.audit.sendMsg'");
        numberList.add("'srm_sou_inquiry.sendmsgforturns.sendMsg'");
        numberList.add("'srm_sou_quote.sendmsgtounadopt.sendMsg'");
        numberList.add("'srm_sou_quote.sendmsgtoadopt.sendMsg'");
        numberList.add("'srm_sou_inquiry.sendmsgforend.sendMsgAll'");
        numberList.add("'srm_sou_bidbillcfm.sendmsgtofail.sendMsg'");
        numberList.add("'srm_sou_inquiry.sendmsgforend.sendMsg'");
        numberList.add("'srm_sou_bidbill.audit.sendMsg'");
        numberList.add("'srm_sou_bidbillcfm.sendmsgtowin.sendMsg'");
        return numberList;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        // Runs one parameterized update per pair from the page.
        DB.executeBatch(dbRoute, "update t_evt_subscription set fispreinsdata ='1',fserviceconfig = ? where fid = ?",
                parms);
    }
}
