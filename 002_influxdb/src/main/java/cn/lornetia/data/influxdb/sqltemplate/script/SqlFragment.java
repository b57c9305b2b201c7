/*
 * Single-method contract: apply receives a Context and returns a boolean.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import cn.lornetia.data.influxdb.sqltemplate.Context;

public interface SqlFragment {
    public boolean apply(Context context);
}
