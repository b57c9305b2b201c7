/*
 * A HashMap whose bind method puts one pair and returns the same map, so calls chain.
 */
package cn.lornetia.data.influxdb.sqltemplate;

import java.util.HashMap;

public class Bindings extends HashMap<Object, Object> {

    private static final long serialVersionUID = -7290846439659491933L;

    public Bindings bind(Object key, Object value) {
        this.put(key, value);
        return this;
    }
}
