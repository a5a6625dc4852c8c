/*
 * Raw HashMap subclass with chainable put helpers; list() stores its argument under the fixed key
 * "list".
 */
package cn.melvoza.model;

import java.util.HashMap;
import java.util.List;

public class WebMap<K, V> extends HashMap {

    public WebMap add(K name, V value) {
        super.put(name, value);
        return this;
    }

    public WebMap<K, V> list(List list) {
        super.put("list", list);
        return this;
    }
}
