package kd.bos.form;

/**
 * Stand-in for the host platform's page cache: text values a form keeps by key while it is open.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
