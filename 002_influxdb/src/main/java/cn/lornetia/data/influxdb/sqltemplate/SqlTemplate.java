package cn.lornetia.data.influxdb.sqltemplate;

import cn.lornetia.data.influxdb.sqltemplate.script.SqlFragment;

/**
 * mapper xml 中的一条 SQL 模板
 */
public class SqlTemplate {

    private final SqlFragment root;

    public SqlTemplate(SqlFragment root) {
        this.root = root;
    }

    /**
     * @param root Map 或 POJO
     */
    public SqlMeta process(Object root) {
        // A fresh context is made per call, so one template can be rendered many times.
        Context context = new Context(root);
        this.root.apply(context);
        return new SqlMeta(context.getSql().trim());
    }
}
