package kd.bos.servicehelper.message;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.DataStore;

/**
 * Stand-in for the host platform's SMS and e-mail delivery, which can't be had: each message is
 * recorded, one msg_delivery row a receiver (entity, channel, receiver, title, content), where the
 * run's written data (and the runner's --event output) shows it. Nothing is sent.
 */
public class MessageSendServiceHelper {

    public static void sendSms(String entityNumber, List<String> phones, String content) {
        phones.forEach(phone -> record(entityNumber, "sms", phone, null, content));
    }

    public static void sendEmail(String entityNumber, List<String> emails, String title, String content) {
        emails.forEach(email -> record(entityNumber, "email", email, title, content));
    }

    private static void record(String entityNumber, String channel, String receiver, String title, String content) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_delivery");
        row.set("entity", entityNumber);
        row.set("channel", channel);
        row.set("receiver", receiver);
        row.set("title", title);
        row.set("content", content);
        DataStore.save(row);
    }
}
