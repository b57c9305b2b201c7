/*
 * Registers an ElasticsearchRestHighLevelTemplate bean built around the application's
 * RestHighLevelClient, and applies only when that client class is on the classpath.
 */
package cn.lornetia.data.elasticsearch.configuration;

import cn.lornetia.data.elasticsearch.ElasticsearchRestHighLevelTemplate;

import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(RestHighLevelClient.class)
public class ElasticsearchRestAutoConfiguration {

    /**
     * Spring injects the client here, so the context must already define a RestHighLevelClient
     * bean.
     */
    @Bean
    public ElasticsearchRestHighLevelTemplate elasticsearchRestHighLevelTemplate(RestHighLevelClient client) {
        return new ElasticsearchRestHighLevelTemplate(client);
    }
}
