package kd.scm.src.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

/**
 * The values that a sourcing form keeps in its page cache while it is open (the page ids of the
 * forms it opened, say), by key.
 */
public class SrcAppCache {

    /** The value the view's page cache holds under the key, as the type; null with no view or value. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> type, IFormView view) {
        String value = view == null ? null : view.getPageCache().get(key);
        // A String is returned as the raw cached text; any other type is parsed from JSON with
        // fastjson.
        if (value == null || type == String.class) {
            return (T) value;
        }
        return JSON.parseObject(value, type);
    }
}
