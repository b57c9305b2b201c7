/*
 * Spring Boot configuration that, when the influxdb-java client is on the classpath, builds an
 * InfluxDbTemplate from InfluxDbProperties and then an InfluxSQLBuilder loaded from the configured
 * mapper locations. The template bean exists only if spring.influx.url is set and no other
 * InfluxDbTemplate bean is defined. The builder bean exists only alongside a template bean, which
 * receives it through its @Autowired field.
 */
package cn.lornetia.data.influxdb.configuration;

import cn.lornetia.data.influxdb.InfluxDbTemplate;
import cn.lornetia.data.influxdb.InfluxSQLBuilder;

import okhttp3.OkHttpClient;

import org.influxdb.InfluxDB;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.influx.InfluxDbOkHttpClientBuilderProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(InfluxDbProperties.class)
@ConditionalOnClass(InfluxDB.class)
public class MyInfluxDbAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty("spring.influx.url")
    public InfluxDbTemplate influxDbTemplate(InfluxDbProperties properties, ObjectProvider<InfluxDbOkHttpClientBuilderProvider> builder) {

        InfluxDbTemplate influxDbTemplate = new InfluxDbTemplate(properties.getUrl(), properties.getUser(), properties.getPassword(),
                determineBuilder(builder.getIfAvailable()));

        // 数据库
        influxDbTemplate.setDatabase(properties.getDatabase());

        return influxDbTemplate;
    }

    /**
     * Reuses the OkHttp builder from a registered provider; getIfAvailable yields null when there
     * is none, and a fresh default builder is used instead.
     */
    private static OkHttpClient.Builder determineBuilder(InfluxDbOkHttpClientBuilderProvider builder) {
        if (builder != null) {
            return builder.get();
        }
        return new OkHttpClient.Builder();
    }

    @Bean
    @ConditionalOnBean(InfluxDbTemplate.class)
    public InfluxSQLBuilder createSqlBuilder(InfluxDbProperties properties) throws Exception {
        return new InfluxSQLBuilder(properties.resolveMapperLocations());
    }
}
