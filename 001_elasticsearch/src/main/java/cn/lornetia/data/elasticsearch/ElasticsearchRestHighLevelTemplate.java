/*
 * Makes the template usable as a concrete class: it only passes the client to the parent
 * constructor and inherits every index, document and search operation unchanged.
 */
package cn.lornetia.data.elasticsearch;

import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchRestHighLevelTemplate extends AbstractElasticsearchRestHighLevelTemplate {
    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchRestHighLevelTemplate.class);

    public ElasticsearchRestHighLevelTemplate(RestHighLevelClient restHighLevelClient) {
        super(restHighLevelClient);
    }
}
