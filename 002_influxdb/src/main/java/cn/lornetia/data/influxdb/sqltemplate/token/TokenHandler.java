package cn.lornetia.data.influxdb.sqltemplate.token;

/**
 * Callback that maps each token's inner content to its replacement text.
 */
public interface TokenHandler {

    /**
     * 处理token
     *
     * @param content content
     * @return content
     */
    String handleToken(String content);
}
