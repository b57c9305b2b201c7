/*
 * Applies the when fragments in order and stops at the first whose apply returns true; only when
 * none does is otherwise applied. Returns whether some branch applied, and false when nothing
 * matched and otherwise is null.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import cn.lornetia.data.influxdb.sqltemplate.Context;

import java.util.List;

/**
 * 应用第一个成立的 when, 都不成立时应用 otherwise
 */
public class ChooseFragment implements SqlFragment {

    private final List<SqlFragment> whens;
    private final SqlFragment otherwise;

    public ChooseFragment(List<SqlFragment> whens, SqlFragment otherwise) {
        this.whens = whens;
        this.otherwise = otherwise;
    }

    @Override
    public boolean apply(Context context) {
        for (SqlFragment when : whens) {
            if (when.apply(context)) {
                return true;
            }
        }
        return otherwise != null && otherwise.apply(context);
    }
}
