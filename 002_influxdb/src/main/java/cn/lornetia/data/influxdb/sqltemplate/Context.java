/*
 * Holds the variables a template's OGNL expressions read, together with the SQL text built so far.
 * A Map root is copied into the Bindings field, which then becomes the OGNL root; any other object
 * is used directly as the root. The child constructor shares the parent's root but starts with an
 * empty SQL buffer, so a fragment can render into it and decide what to append to the parent.
 */
package cn.lornetia.data.influxdb.sqltemplate;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.Map;

import ognl.AbstractMemberAccess;
import ognl.Ognl;
import ognl.OgnlException;

/**
 * 渲染上下文: 表达式读取的 Bindings (或 POJO) 与已生成的 SQL
 */
public class Context {

    /**
     * OGNL may reach only public members, so POJO roots need public getters.
     */
    private static final AbstractMemberAccess PUBLIC_MEMBERS = new AbstractMemberAccess() {
        @Override
        public boolean isAccessible(Map context, Object target, Member member, String propertyName) {
            return Modifier.isPublic(member.getModifiers());
        }
    };

    private final Bindings bindings = new Bindings();

    private final Object root;

    private final StringBuilder sql = new StringBuilder();

    public Context(Object root) {
        if (root instanceof Map) {
            bindings.putAll((Map<?, ?>) root);
            this.root = bindings;
        } else {
            this.root = root;
        }
    }

    /**
     * 与 parent 读取相同的变量, SQL 单独生成
     */
    public Context(Context parent) {
        this.root = parent.root;
    }

    /**
     * 以 OGNL 计算表达式, Map 中不存在的 key 为 null
     */
    public Object evaluate(String expression) {
        try {
            return Ognl.getValue(expression, Ognl.createDefaultContext(root, PUBLIC_MEMBERS), root);
        } catch (OgnlException e) {
            throw new IllegalArgumentException("invalid expression: " + expression, e);
        }
    }

    public boolean test(String expression) {
        Object value = evaluate(expression);
        // A Boolean result is used as is; any other value counts as true just by being non-null,
        // so 0 or "" test true.
        return value instanceof Boolean ? (Boolean) value : value != null;
    }

    public void appendSql(String text) {
        sql.append(text);
    }

    public String getSql() {
        return sql.toString();
    }
}
