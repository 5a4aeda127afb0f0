/*
 * Reacts to a business event on a registration record by notifying the registrant. handleEvent
 * pulls the contact value from the event's JSON source, then, for the return and terminate
 * operations, hands it to regFailSendMsg with a fixed title and content. regFailSendMsg sends an
 * SMS when the value passes either phone check, sends an email when it is a valid address, and
 * otherwise sends nothing. The portal link comes from the settings record queried by
 * getSrmMainPage.
 */
package kd.scm.src.opplugin.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.MessageUtil;

/**
 * 注册专家退回或终止时发送短信/邮件提醒
 */
public class SrcRegExpertReturnEventService implements IEventServicePlugin {
    private final static Log log = LogFactory.getLog(SrcRegExpertReturnEventService.class);
    @Override
    public Object handleEvent(KDBizEvent event) {
        EntityEvent e = (EntityEvent)event;
        String opKey = e.getOperation();  //操作编码(eventcode)
        String source = e.getSource();  // 数据源
        // Any key made of lowercase letters around "telephone" matches, so the value may be either
        // a phone number or an email address.
        Object phone = this.getmatchFieldValue(source, "telephone");  // 注册的手机号或邮箱
        String entityNumber = e.getEntityNumber();
        // Without a contact value no message can be sent, so the event is only logged and
        // acknowledged with its id.
        if(null == phone || "".equals(phone.toString().trim())) {
            log.info("事件订阅没有设定参数telephone,event={}" + JSONObject.toJSONString(event));
            return event.getEventId();
        }
        String title = ResManager.loadKDString("【注册结果通知】", "SrcRegExpertReturnEventService_0", "scm-src-opplugin", new Object[0]);
        // The settings query runs for every event that has a contact value, before the operation
        // code is checked.
        String url = this.getSrmMainPage(); // 跳转到门户首页
        String content = ResManager.loadKDString("您提交的注册资料已被退回，请查看审批意见并修改资料，修改路径：PC端打开链接，点击右上角“注册进度查询”，使用注册的手机号或邮箱登录，修改资料后提交。", "SrcRegExpertReturnEventService_1", "scm-src-opplugin", new Object[0]);
        //退回
        if("returnedit".equals(opKey)) {
            this.regFailSendMsg(entityNumber, phone, title, content, url);
        }
        //终止
        if("teminate".equals(opKey)) {
            // Termination sends the same title and content as a return, but passes a null link.
            this.regFailSendMsg(entityNumber, phone, title, content, null);
        }
        // Events with any other operation code are acknowledged without sending anything.
        return event.getEventId();
    }

    /**
     * The contact value goes to exactly one recipient. Phone checks are tried first, so a value
     * that passes either phone check is never sent as email.
     */
    public void regFailSendMsg(String entityNumber, Object phone, String title, String content, String url) {
        String recPhone = phone.toString();
        log.info("事件订阅设定参数title={},content={},url={}", title, content, url);
        boolean phoneNumberValid = StringUtils.isPhoneNumberValid(recPhone);
        // Either the common string check or PhoneValidator may accept the number.
        if(phoneNumberValid || isPhone(recPhone)) {
            List<String> recPhones = new ArrayList<String>(1);
            recPhones.add(recPhone);
            // 发送短信
            MessageUtil.sendSmsNoConfig(entityNumber, recPhones, content, url);
        }else {
            // A value that is neither a phone number nor an email address is dropped without
            // logging.
            boolean emailValid = StringUtils.isEmail(recPhone);
            if(emailValid) {
                List<String> recEmails = new ArrayList<String>(1);
                recEmails.add(recPhone);
                MessageUtil.sendEmailNoConfig(entityNumber, recEmails, content, title, url);
            }
        }
    }

    /**
     * PhoneValidator reports an invalid number by throwing KDBizException, which becomes false
     * here; other exceptions are not caught.
     */
    private boolean isPhone(String phone) {
        try {
            PhoneValidator phoneValidator = new PhoneValidator(phone, true);
            phoneValidator.check();
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }

    private String getSrmMainPage() {
        QFilter filter = new QFilter("number", "=", "srmmainpage");
        DynamicObject settingObj = QueryServiceHelper.queryOne("pbd_settingurl", "id,number,url", filter.toArray());
        // Returns null when no setting numbered srmmainpage exists, and the message then carries
        // no link.
        if(null == settingObj) {
            return null;
        }
        return settingObj.getString("url");
    }

    /**
     * source must be a JSON array of objects. The objects are searched in array order, and the
     * first key matching the pattern wins.
     */
    public Object getmatchFieldValue(String source, String match) {
        // jsonArray里包含多个实体数据
        JSONArray array = JSONArray.parseArray(source);
        // The pattern must match the whole key. With match "telephone", both "telephone" and
        // "regtelephone" match, but "tel_phone" and "Telephone" do not, since only lowercase
        // letters may surround it. match is inserted as regex text, not quoted.
        Pattern p = Pattern.compile("[a-z]*"+match+"[a-z]*");
        for(int i=0; i<array.size(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            // 返回第一个字段名匹配的值
            Set<Entry<String, Object>> paramsSet = jsonObject.entrySet();
            Iterator<Entry<String, Object>> iterator = paramsSet.iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> paramsKey = iterator.next();
                if(p.matcher(paramsKey.getKey()).matches()) {
                    return paramsKey.getValue();
                }
            }
        }
        // Returns null when no object has a matching key; handleEvent treats this the same as a
        // blank value.
        return null;
    }

}
