/*
 * Loads SQL templates from mapper resources once, at construction, and serves them by namespace
 * and name to InfluxDbTemplate's queryTemplate methods. Configuration parses each resource's
 * stream into a template map, which is merged into one lookup table.
 */
package cn.lornetia.data.influxdb;

import cn.lornetia.data.influxdb.sqltemplate.Configuration;
import cn.lornetia.data.influxdb.sqltemplate.SqlTemplate;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;

public class InfluxSQLBuilder {
    /**
     * The table is static, so every instance fills and reads the same one; a later resource with
     * an existing key replaces the earlier template.
     */
    private static final Map<String, SqlTemplate> templates = new ConcurrentHashMap<>();
    private Configuration configuration = new Configuration();

    public InfluxSQLBuilder(Resource[] mapperLocations) {
        readXml(mapperLocations);
    }

    private void readXml(Resource[] mapperLocations) {
        //加载xml文件
        for (Resource resource : mapperLocations) {
            try {
                templates.putAll(configuration.getTemplate(resource.getInputStream()));
            } catch (IOException e) {
                // An unreadable resource aborts construction and wraps the IOException.
                throw new IllegalStateException("cannot read influxdb mapper " + resource, e);
            }
        }
    }

    public  SqlTemplate getTemplate(String name) {
        return getTemplate("", name);
    }

    public  SqlTemplate getTemplate(String namespace, String name) {
        // The key joins namespace and name with ::, e.g. cpu and avg give cpu::avg; a missing key
        // returns null.
        String key = namespace + "::" + name;
        return templates.get(key);
    }
}
