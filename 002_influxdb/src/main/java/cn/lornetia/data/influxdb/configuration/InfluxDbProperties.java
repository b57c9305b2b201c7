/*
 * Binds the spring.influx.* settings: server url, user, password, database, and the locations of
 * mapper XML files. resolveMapperLocations expands each location pattern through Spring's
 * PathMatchingResourcePatternResolver and returns all matches as one array, in the order the
 * locations were given. mapperLocations has a setter for property binding but no getter, so other
 * code reads it only through resolveMapperLocations.
 */
package cn.lornetia.data.influxdb.configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

@ConfigurationProperties("spring.influx")
public class InfluxDbProperties {
    private String url;
    private String user;
    private String password;
    private String database;
    /**
     * mapper xml 位置, 如 classpath*:influx/*.xml
     */
    private String[] mapperLocations;

    /**
     * 解析 mapperLocations 匹配的资源, 未设置时为空
     */
    public Resource[] resolveMapperLocations() throws IOException {
        List<Resource> resources = new ArrayList<>();
        // When no locations are set, the result is an empty array rather than null.
        if (mapperLocations != null) {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            for (String location : mapperLocations) {
                // Matches from every pattern are appended as they come, so a file matched by two
                // patterns appears twice.
                resources.addAll(Arrays.asList(resolver.getResources(location)));
            }
        }
        return resources.toArray(new Resource[0]);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setMapperLocations(String[] mapperLocations) {
        this.mapperLocations = mapperLocations;
    }
}
