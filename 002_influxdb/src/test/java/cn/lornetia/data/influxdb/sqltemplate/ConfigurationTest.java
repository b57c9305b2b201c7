/*
 * Checks that templates parsed by Configuration render trim, choose and placeholder tags as
 * expected, by building a parameter map, fetching the template by namespace-qualified id and
 * comparing its SQL with whitespace collapsed.
 */
package cn.lornetia.data.influxdb.sqltemplate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ConfigurationTest {

    /**
     * Namespace 't' makes each query reachable as "t::" plus its id; &gt; escapes > inside test
     * attributes.
     */
    private static final String MAPPER = "<mapper namespace='t'>"
            + "<q id='trim'>SELECT * FROM m"
            + "<trim prefix='WHERE' prefixOverrides='AND |OR ' suffix='LIMIT 1' suffixOverrides=','>"
            + "<if test='a != null'>or a = ${a}</if><if test='b != null'> AND b = ${b} ,</if></trim></q>"
            + "<q id='choose'><choose><when test='n &gt; 1'>big</when><when test='n &gt; 0'>small</when>"
            + "<otherwise>none</otherwise></choose></q>"
            + "<q id='token'>a=${a} b=${b}</q>"
            + "</mapper>";

    private static String render(String id, Object... keysAndValues) {
        Map<String, Object> root = new HashMap<>();
        // Arguments alternate key and value, so an odd count overruns the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            root.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Map<String, SqlTemplate> templates = new Configuration()
                .getTemplate(new ByteArrayInputStream(MAPPER.getBytes(StandardCharsets.UTF_8)));
        // Collapsing whitespace runs lets expectations ignore spacing between fragments.
        return templates.get("t::" + id).process(root).getSql().replaceAll("\\s+", " ");
    }

    @Test
    void trimOverridesPrefixAndSuffixOnlyWhenThereIsContent() {
        // Lowercase "or " is stripped too, and the trailing comma goes by suffixOverrides.
        assertThat(render("trim", "a", 1, "b", 2)).isEqualTo("SELECT * FROM m WHERE a = 1 AND b = 2 LIMIT 1");
        assertThat(render("trim", "b", 2)).isEqualTo("SELECT * FROM m WHERE b = 2 LIMIT 1");
        // With no content, neither WHERE nor LIMIT 1 is added.
        assertThat(render("trim")).isEqualTo("SELECT * FROM m");
    }

    @Test
    void chooseTakesTheFirstTrueWhenElseOtherwise() {
        assertThat(render("choose", "n", 2)).isEqualTo("big");
        // n=1 fails n &gt; 1 but passes n &gt; 0.
        assertThat(render("choose", "n", 1)).isEqualTo("small");
        assertThat(render("choose", "n", 0)).isEqualTo("none");
    }

    @Test
    void absentKeyReadsAsNull() {
        assertThat(render("token", "a", "x")).isEqualTo("a=x b=");
    }
}
