/*
 * Renders its contents into the same context only when Context.test accepts the expression, and
 * returns whether it did, regardless of what the contents return.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import cn.lornetia.data.influxdb.sqltemplate.Context;

/**
 * test 成立时应用 contents
 */
public class IfFragment implements SqlFragment {

    private final SqlFragment contents;
    private final String test;

    public IfFragment(SqlFragment contents, String test) {
        this.contents = contents;
        this.test = test;
    }

    @Override
    public boolean apply(Context context) {
        if (context.test(test)) {
            contents.apply(context);
            return true;
        }
        return false;
    }
}
