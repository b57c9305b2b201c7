package cn.lornetia.data.influxdb;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.influxdb.annotation.Column;
import org.influxdb.annotation.Measurement;
import org.influxdb.annotation.TimeColumn;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * mapper-locations binds to InfluxDbProperties.setMapperLocations through relaxed binding, and the
 * database property becomes the template's default database.
 */
@SpringBootTest(properties = {"spring.influx.url=http://localhost:8086", "spring.influx.user=admin",
        "spring.influx.password=admin", "spring.influx.database=template_test",
        "spring.influx.mapper-locations=classpath*:influx/*.xml"})
class InfluxDbTemplateTest {

    private static final String DATABASE = "template_test";

    // Gives @SpringBootTest a configuration class to boot, so only auto-configuration creates the
    // Influx beans.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    // Mapped through the influxdb-java annotations: host is written as a tag, value as a field,
    // and time as the point's timestamp.
    @Measurement(name = "cpu_pojo")
    public static class Cpu {
        @TimeColumn
        @Column(name = "time")
        private Instant time;
        @Column(name = "host", tag = true)
        private String host;
        @Column(name = "value")
        private Double value;
    }

    /** Root object for the template queries. */
    public static class Filter {
        public String getMeasurement() {
            return "cpu";
        }

        public String getHost() {
            return "b";
        }

        public Double getMin() {
            return null;
        }

        public Integer getLimit() {
            return null;
        }
    }

    @Autowired
    private InfluxDbTemplate template;
    @Autowired
    private InfluxSQLBuilder sqlBuilder;

    @BeforeEach
    void recreateDatabase() {
        // Dropping first and then creating gives every test an empty database.
        template.dropDataBase(DATABASE);
        template.createDataBase(DATABASE);
    }

    /** Two points of cpu: host a with value 1.0 at 1 s, host b with value 2.0 at 2 s. */
    private void writeCpu() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("value", 1.0);
        // Timestamps are given in seconds, so the points land at 1 s and 2 s.
        template.write("cpu", singletonMap("host", "a"), fields, 1, TimeUnit.SECONDS);
        fields.put("value", 2.0);
        template.write("cpu", singletonMap("host", "b"), fields, 2, TimeUnit.SECONDS);
    }

    private List<Object> column(QueryResult result, String name) {
        // Pulls the named value out of each row so whole columns can be compared in order.
        return template.resolveResultToMap(result).stream().map(row -> row.get(name)).collect(Collectors.toList());
    }

    @Test
    void autoConfigurationCreatesTheBeans() {
        // The database field is read by reflection because the test has no getter to check it
        // through.
        assertThat(ReflectionTestUtils.getField(template, "database")).isEqualTo(DATABASE);
        // Templates are looked up by namespace and id, or by id alone for a file without a
        // namespace.
        assertThat(sqlBuilder.getTemplate("cpu", "byHost")).isNotNull();
        assertThat(sqlBuilder.getTemplate("all")).isNotNull();
    }

    @Test
    void pingsTheServer() {
        assertThat(template.ping2()).isTrue();
    }

    @Test
    void createsAndDropsDatabases() {
        assertThat(template.createDataBase("template_other")).isTrue();
        assertThat(column(template.query("SHOW DATABASES"), "name")).contains("template_other");
        assertThat(template.dropDataBase("template_other")).isTrue();
        assertThat(column(template.query("SHOW DATABASES"), "name")).doesNotContain("template_other");
    }

    @Test
    void createsRetentionPolicies() {
        template.createRetentionPolicy("week", "7d", 1, false);
        template.createDefaultRetentionPolicy();
        List<Map> policies = template.resolveResultToMap(template.query("SHOW RETENTION POLICIES ON " + DATABASE));
        assertThat(policies).anySatisfy(row -> assertThat(row).containsEntry("name", "week").containsEntry("default", false));
        // createDefaultRetentionPolicy makes a policy named default with 720h (30 days) as its
        // duration and marks it as the default.
        assertThat(policies).anySatisfy(row -> assertThat(row).containsEntry("name", "default").containsEntry("duration", "720h0m0s").containsEntry("default", true));
    }

    @Test
    void writesAndQueriesPoints() {
        // The freshly recreated database has no measurements yet.
        assertThat(template.measurements()).isEmpty();
        writeCpu();
        template.write("cpu", singletonMap("host", "c"), singletonMap("value", 3.0));
        Cpu cpu = new Cpu();
        cpu.time = Instant.ofEpochSecond(5);
        cpu.host = "p";
        cpu.value = 5.0;
        template.write(Cpu.class, cpu);

        assertThat(template.measurements()).containsExactly("cpu", "cpu_pojo");
        List<Map> rows = template.resolveResultToMap(template.query("SELECT value FROM cpu GROUP BY host"));
        // GROUP BY host adds the host tag to each row, giving one value per host.
        assertThat(rows).extracting(row -> row.get("host") + "=" + row.get("value")).containsExactly("a=1.0", "b=2.0", "c=3.0");
        // resolveResultObject returns the single row as a map, and null when the query matches
        // nothing.
        assertThat(template.resolveResultObject(template.query("SELECT value FROM cpu WHERE host = 'b'"))).containsEntry("value", 2.0);
        assertThat(template.resolveResultObject(template.query("SELECT value FROM cpu WHERE host = 'none'"))).isNull();

        Map<String, Object> params = singletonMap("host", "a");
        // $host is sent as a bound query parameter, so the template adds no quotes.
        assertThat(column(template.query("SELECT value FROM cpu WHERE host = $host", params), "value")).containsExactly(1.0);
        // replaceCommandsParamters substitutes $host into the text itself, so the quotes written
        // in the SQL remain.
        assertThat(template.replaceCommandsParamters("SELECT * FROM cpu WHERE host = '$host'", params))
                .isEqualTo("SELECT * FROM cpu WHERE host = 'a'");

        List<Cpu> pojos = template.query("SELECT * FROM cpu_pojo", Cpu.class);
        // Epoch second 5 reads back as 1970-01-01T00:00:05Z.
        assertThat(pojos).extracting(p -> p.host + "=" + p.value + "@" + p.time).containsExactly("p=5.0@1970-01-01T00:00:05Z");
    }

    @Test
    void queriesTemplates() {
        writeCpu();
        Map<String, Object> params = new HashMap<>();
        params.put("measurement", "cpu");
        assertThat(column(template.queryTemplate("all", params), "value")).containsExactly(1.0, 2.0);

        params.put("min", 1.5);
        params.put("limit", 5);
        // params has no host key, so the host condition drops out; min 1.5 and limit 5 give the
        // WHERE and LIMIT parts. Whitespace is collapsed because fragments add newlines and
        // spaces, and only host b has a value above 1.5.
        assertThat(sqlBuilder.getTemplate("cpu", "byHost").process(params).getSql().replaceAll("\\s+", " "))
                .isEqualTo("SELECT value, host FROM cpu WHERE value > 1.5 LIMIT 5");
        assertThat(column(template.queryTemplate("cpu", "byHost", params), "host")).containsExactly("b");

        // With the POJO root, host 'b' is rendered, and the null limit renders as LIMIT 10.
        assertThat(sqlBuilder.getTemplate("cpu", "byHost").process(new Filter()).getSql().replaceAll("\\s+", " "))
                .isEqualTo("SELECT value, host FROM cpu WHERE host = 'b' LIMIT 10");
        // The cast to Object selects the POJO overload of queryTemplate instead of the Map one.
        assertThat(column(template.queryTemplate("cpu", "byHost", (Object) new Filter()), "value")).containsExactly(2.0);
        assertThatThrownBy(() -> template.queryTemplate("cpu", "missing", (Object) new Filter()))
                .hasMessage("influxdb sql not exists");

        params.put("a", 1);
        params.put("b", 2);
        // The set fragment renders both assignments as a single SET clause.
        assertThat(sqlBuilder.getTemplate("cpu", "setValues").process(params).getSql().replaceAll("\\s+", " "))
                .isEqualTo("UPDATE cpu SET a = 1, b = 2");
    }
}
