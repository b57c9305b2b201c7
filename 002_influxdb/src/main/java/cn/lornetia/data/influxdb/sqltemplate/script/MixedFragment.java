/*
 * Applies each child fragment in list order to the same context, ignoring their results, and
 * always returns true, even for an empty list.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import cn.lornetia.data.influxdb.sqltemplate.Context;

import java.util.List;

/**
 * 依次应用的一组 fragment
 */
public class MixedFragment implements SqlFragment {

    private final List<SqlFragment> contents;

    public MixedFragment(List<SqlFragment> contents) {
        this.contents = contents;
    }

    @Override
    public boolean apply(Context context) {
        for (SqlFragment fragment : contents) {
            fragment.apply(context);
        }
        return true;
    }
}
