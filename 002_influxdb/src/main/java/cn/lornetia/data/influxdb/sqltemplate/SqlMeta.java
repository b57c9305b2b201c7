/*
 * Immutable result of rendering a template: the final SQL string.
 */
package cn.lornetia.data.influxdb.sqltemplate;

/**
 * 渲染结果
 */
public class SqlMeta {

    private final String sql;

    public SqlMeta(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
