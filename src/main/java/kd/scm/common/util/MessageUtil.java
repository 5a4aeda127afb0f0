package kd.scm.common.util;

import java.util.List;

import kd.bos.servicehelper.message.MessageSendServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Messages sent straight to phones and e-mail addresses, without a message template configured:
 * the text given, with the link (when there is one) after it.
 */
public class MessageUtil {

    /** Sends the content, with the link, as an SMS to each phone; the entity is the bill's the message is about. */
    public static void sendSmsNoConfig(String entityNumber, List<String> phones, String content, String url) {
        // A null or empty list sends nothing, so callers need not check first.
        if (phones != null && !phones.isEmpty()) {
            MessageSendServiceHelper.sendSms(entityNumber, phones, withLink(content, url));
        }
    }

    /** Sends the content, with the link, as an e-mail with the title to each address. */
    public static void sendEmailNoConfig(String entityNumber, List<String> emails, String content, String title,
            String url) {
        if (emails != null && !emails.isEmpty()) {
            // Only the e-mail takes the title; the SMS has none.
            MessageSendServiceHelper.sendEmail(entityNumber, emails, title, withLink(content, url));
        }
    }

    private static String withLink(String content, String url) {
        // A single space separates content and link; a blank link adds nothing, not even the
        // space.
        return StringUtils.isBlank(url) ? content : content + " " + url;
    }
}
