package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Part of the host platform's stand-in: the replacement of the outside ERP (EAS) that sourcing
 * demands come from, which can't be had. It keeps its own rows in the store: its inquiry bills
 * (eas_inquiry) with their rows (entryentity), whose ids the demands' rows name as srcbillid and
 * srcentryid. souBillDelete gets the request as JSON text ({"code": 200, "data": {"inquiry":
 * [bill ids], "inquirysrcentry": [row ids]}}), deletes the named rows of the named bills and
 * answers as JSON text: {"code": 200, "data": {"inquiry": [bills changed], "inquirysrcentry":
 * [rows deleted]}}.
 */
public class EasService {

    public static String souBillDelete(String request) {
        JSONObject data = JSON.parseObject(request).getJSONObject("data");
        JSONArray billIds = data.getJSONArray("inquiry");
        List<String> entryIds = data.getJSONArray("inquirysrcentry").toJavaList(String.class);
        List<Object> changed = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("eas_inquiry", "id,entryentity",
                new QFilter("id", "in", billIds).toArray())) {
            boolean removed = bill.getDynamicObjectCollection("entryentity").removeIf(row -> {
                boolean named = entryIds.contains(String.valueOf(row.getPkValue()));
                if (named) {
                    deleted.add(row.getPkValue());
                }
                return named;
            });
            if (removed) {
                SaveServiceHelper.save(new DynamicObject[] {bill});
                changed.add(bill.getPkValue());
            }
        }
        JSONObject answer = new JSONObject(true);
        answer.put("code", 200);
        JSONObject done = new JSONObject(true);
        done.put("inquiry", changed);
        done.put("inquirysrcentry", deleted);
        answer.put("data", done);
        return answer.toJSONString();
    }
}
