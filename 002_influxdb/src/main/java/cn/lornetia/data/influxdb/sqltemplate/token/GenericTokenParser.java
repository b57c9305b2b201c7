/*
 * Scans text from left to right for openToken ... closeToken pairs and replaces each whole token
 * with the handler's result for the inner text; text between tokens is copied unchanged. Tokens do
 * not nest: the first close after an open ends it, so "${a ${b}" passes "a ${b" to the handler. An
 * open token without a later close stops the scan and leaves the rest as it is.
 */
package cn.lornetia.data.influxdb.sqltemplate.token;

/**
 * 查找 openToken ... closeToken 之间的内容, 替换为 TokenHandler 的结果
 */
public class GenericTokenParser {

    private final String openToken;
    private final String closeToken;
    private final TokenHandler handler;

    public GenericTokenParser(String openToken, String closeToken, TokenHandler handler) {
        this.openToken = openToken;
        this.closeToken = closeToken;
        this.handler = handler;
    }

    public String parse(String text) {
        StringBuilder builder = new StringBuilder();
        int offset = 0;
        int start = text.indexOf(openToken);
        while (start >= 0) {
            int end = text.indexOf(closeToken, start + openToken.length());
            if (end < 0) {
                break;
            }
            // For "x > ${min}" this copies "x > " and then appends the handler's result for "min".
            builder.append(text, offset, start).append(handler.handleToken(text.substring(start + openToken.length(), end)));
            offset = end + closeToken.length();
            start = text.indexOf(openToken, offset);
        }
        return builder.append(text.substring(offset)).toString();
    }
}
