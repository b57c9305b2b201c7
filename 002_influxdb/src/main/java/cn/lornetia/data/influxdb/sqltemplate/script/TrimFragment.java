/*
 * Renders its contents into a child Context, trims that SQL, and when something remains removes at
 * most one leading and one trailing override, each compared case-insensitively and tried in list
 * order. It then wraps the result in prefix and suffix and appends it to the parent between single
 * spaces. Empty output appends nothing but still returns the contents' result.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import cn.lornetia.data.influxdb.sqltemplate.Context;

import java.util.List;

/**
 * 内容非空时: 去掉开头的 prefixesToOverride 与结尾的 suffixesToOverride (忽略大小写), 再加上 prefix 与 suffix
 */
public class TrimFragment implements SqlFragment {

    private final SqlFragment contents;
    private final String prefix;
    private final String suffix;
    private final List<String> prefixesToOverride;
    private final List<String> suffixesToOverride;

    public TrimFragment(SqlFragment contents, String prefix, String suffix, List<String> prefixesToOverride, List<String> suffixesToOverride) {
        this.contents = contents;
        this.prefix = prefix;
        this.suffix = suffix;
        this.prefixesToOverride = prefixesToOverride;
        this.suffixesToOverride = suffixesToOverride;
    }

    @Override
    public boolean apply(Context context) {
        // The child context shares the variables but has its own buffer, so the body can be
        // inspected and rewritten before anything reaches the parent.
        Context body = new Context(context);
        boolean result = contents.apply(body);
        String sql = body.getSql().trim();
        if (sql.isEmpty()) {
            return result;
        }
        if (prefixesToOverride != null) {
            for (String override : prefixesToOverride) {
                // For example, body "and value > 1.5" with override "AND " matches ignoring case,
                // drops 4 characters and trims to "value > 1.5"; with prefix WHERE this appends "
                // WHERE value > 1.5 ".
                if (sql.regionMatches(true, 0, override, 0, override.length())) {
                    sql = sql.substring(override.length()).trim();
                    break;
                }
            }
        }
        if (suffixesToOverride != null) {
            for (String override : suffixesToOverride) {
                int start = sql.length() - override.length();
                // The start >= 0 check skips an override longer than the SQL, which would
                // otherwise give a negative offset.
                if (start >= 0 && sql.regionMatches(true, start, override, 0, override.length())) {
                    sql = sql.substring(0, start).trim();
                    break;
                }
            }
        }
        // The outer spaces keep the block from running into the text before and after it.
        context.appendSql(" ");
        if (prefix != null && !prefix.isEmpty()) {
            context.appendSql(prefix + " ");
        }
        context.appendSql(sql);
        if (suffix != null && !suffix.isEmpty()) {
            context.appendSql(" " + suffix);
        }
        context.appendSql(" ");
        return result;
    }
}
