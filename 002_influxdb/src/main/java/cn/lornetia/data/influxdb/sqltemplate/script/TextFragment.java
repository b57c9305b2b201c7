/*
 * Appends its text to the context's SQL after replacing each ${expr} with the OGNL value of expr;
 * a null value becomes an empty string. Values are inserted as plain text, without quoting or
 * escaping. Always returns true.
 */
package cn.lornetia.data.influxdb.sqltemplate.script;

import cn.lornetia.data.influxdb.sqltemplate.Context;
import cn.lornetia.data.influxdb.sqltemplate.token.GenericTokenParser;

/**
 * 文本, 其中 ${expr} 替换为表达式的值
 */
public class TextFragment implements SqlFragment {

    private final String text;

    public TextFragment(String text) {
        this.text = text;
    }

    @Override
    public boolean apply(Context context) {
        GenericTokenParser parser = new GenericTokenParser("${", "}", content -> {
            Object value = context.evaluate(content);
            return value == null ? "" : String.valueOf(value);
        });
        context.appendSql(parser.parse(text));
        return true;
    }
}
