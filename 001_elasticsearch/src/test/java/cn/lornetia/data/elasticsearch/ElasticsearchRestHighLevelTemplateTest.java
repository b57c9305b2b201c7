/*
 * Integration tests that boot a Spring context and run ElasticsearchRestHighLevelTemplate against
 * a live server, reached through the autowired RestHighLevelClient. Every test works on the single
 * index "template-test", and the @AfterEach hook drops it so the next test starts without it.
 * Tests that need data call addDocs first, which indexes five documents and refreshes. The raw
 * client is used beside the template to refresh, read documents back, put templates and bulk-load,
 * so the assertions check what the server holds rather than the template's own view of it.
 */
package cn.lornetia.data.elasticsearch;

import cn.lornetia.core.page.PageResult;
import cn.lornetia.data.elasticsearch.search.SearchRequestBuilder;
import cn.lornetia.data.influxdb.InfluxDbTemplate;
import cn.lornetia.data.influxdb.InfluxSQLBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest
class ElasticsearchRestHighLevelTemplateTest {

    private static final String INDEX = "template-test";

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ElasticsearchRestHighLevelTemplate template;
    @Autowired
    private RestHighLevelClient client;

    @AfterEach
    void removeIndex() throws Exception {
        // The existsIndex guard is needed because removeIndex throws "index not exists" for an
        // absent index, as createsListsAndRemovesIndices asserts.
        if (template.existsIndex(INDEX)) {
            template.removeIndex(INDEX);
        }
    }

    /** Five documents n = 1..5, text "doc n", id "n", searchable at once. */
    private void addDocs() throws Exception {
        for (int n = 1; n <= 5; n++) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("n", n);
            doc.put("text", "doc " + n);
            template.add(INDEX, String.valueOf(n), doc);
        }
        // Elasticsearch search is near-real-time, so without this refresh the following count and
        // search calls could see fewer than five hits.
        refresh();
    }

    private void refresh() throws Exception {
        client.indices().refresh(new RefreshRequest(INDEX), RequestOptions.DEFAULT);
    }

    private Map<String, Object> get(String id) throws Exception {
        // Reads the stored _source directly, bypassing the template, to check what add and update
        // really wrote.
        return client.get(new GetRequest(INDEX, id), RequestOptions.DEFAULT).getSourceAsMap();
    }

    @Test
    void startsWithTemplateOnServerAndNoInfluxBeans() throws Exception {
        assertThat(template).isNotNull();
        assertThat(client.ping(RequestOptions.DEFAULT)).isTrue();
        // Asserts that this context creates neither Influx bean, even though the Influx classes
        // are on the classpath.
        assertThat(context.getBeansOfType(InfluxDbTemplate.class)).isEmpty();
        assertThat(context.getBeansOfType(InfluxSQLBuilder.class)).isEmpty();
    }

    @Test
    void createsListsAndRemovesIndices() throws Exception {
        assertThat(template.createIndex(INDEX)).isTrue();
        assertThat(template.existsIndex(INDEX)).isTrue();
        assertThat(template.getAllIndices()).contains(INDEX);
        assertThat(template.removeIndex(INDEX)).isTrue();
        assertThat(template.existsIndex(INDEX)).isFalse();
        // Removing the same index a second time fails with this exact message instead of returning
        // false.
        assertThatThrownBy(() -> template.removeIndex(INDEX)).hasMessage("index not exists");

        // The overload that takes a full CreateIndexRequest must keep its mapping; the read-back
        // below checks that text became a keyword field.
        CreateIndexRequest request = new CreateIndexRequest(INDEX)
                .mapping("{\"properties\":{\"text\":{\"type\":\"keyword\"}}}", XContentType.JSON);
        assertThat(template.createIndex(request)).isTrue();
        Object mapping = client.indices().getMapping(new GetMappingsRequest().indices(INDEX), RequestOptions.DEFAULT)
                .mappings().get(INDEX).sourceAsMap().get("properties");
        // The mapping is a nested Map, so its toString shows the field as text={type=keyword}.
        assertThat(mapping.toString()).contains("text={type=keyword}");
    }

    @Test
    void getsAllTemplates() throws Exception {
        // The test registers the template through the raw client, so getAllTemplates is checked on
        // a name it did not create itself.
        PutIndexTemplateRequest request = new PutIndexTemplateRequest("template-test-tpl")
                .patterns(singletonList("template-test-tpl-*"));
        client.indices().putTemplate(request, RequestOptions.DEFAULT);
        assertThat(template.getAllTemplates()).contains("template-test-tpl");
    }

    @Test
    void addsUpdatesAndDeletesDocuments() throws Exception {
        Map<String, Object> doc = new HashMap<>();
        doc.put("n", 1);
        doc.put("text", "one");
        // add returns the id the document was stored under; with an explicit id that is the same
        // id.
        assertThat(template.add(INDEX, "a", doc)).isEqualTo("a");
        // A blank id is not used as given: add returns a new non-blank id, and the document can be
        // read back under it.
        String generated = template.add(INDEX, " ", doc);
        assertThat(generated).isNotBlank().isNotEqualTo(" ");
        assertThat(get(generated)).containsEntry("text", "one");

        // update merges partial fields: n changes from 1 to 2 while text keeps "one".
        template.update(INDEX, "a", singletonMap("n", 2));
        assertThat(get("a")).containsEntry("n", 2).containsEntry("text", "one");
        // An empty index or an empty id is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> template.update("", "a", doc)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> template.update(INDEX, "", doc)).isInstanceOf(IllegalArgumentException.class);

        // The painless script adds to the stored value: 2 + 10 = 12.
        template.updateScript(INDEX, "a", new Script("ctx._source.n += 10"));
        assertThat(get("a")).containsEntry("n", 12);

        // deleteDoc reports whether a document was removed, so a second delete of the same id
        // returns false.
        assertThat(template.deleteDoc(INDEX, "a")).isTrue();
        assertThat(template.deleteDoc(INDEX, "a")).isFalse();
    }

    @Test
    void countsDocuments() throws Exception {
        addDocs();
        // All five documents are counted; the range n >= 4 matches only n = 4 and n = 5, giving 2.
        assertThat(template.count(INDEX)).isEqualTo(5);
        assertThat(template.count(INDEX, QueryBuilders.rangeQuery("n").gte(4))).isEqualTo(2);

        // past the 10,000 hits that the server tracks by default
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        // The bulk request uses refresh IMMEDIATE so the new documents are visible at once; the
        // expected 5 + 10,000 = 10,005 shows count is not capped at the tracked-hits limit.
        for (int i = 0; i < 10_000; i++) {
            bulk.add(new IndexRequest(INDEX).source(singletonMap("n", 0)));
        }
        client.bulk(bulk, RequestOptions.DEFAULT);
        assertThat(template.count(INDEX)).isEqualTo(10_005);
    }

    @Test
    void searchesPages() throws Exception {
        addDocs();
        // Spring's PageRequest is zero-based, so page 1 with size 2 skips two hits; total still
        // counts all 5 matches, and pageNumber echoes the requested 1.
        PageResult page = template.search(PageRequest.of(1, 2), QueryBuilders.matchAllQuery(), INDEX);
        assertThat(page.getList()).hasSize(2);
        assertThat(page.getTotal()).isEqualTo(5);
        assertThat(page.getPageSize()).isEqualTo(2);
        assertThat(page.getPageNumber()).isEqualTo(1);

        // Sorted descending the order is 5, 4, 3, 2, 1; skipping 1 × 2 = 2 hits leaves 3 and 2.
        page = template.search(PageRequest.of(1, 2), QueryBuilders.matchAllQuery(), SortBuilders.fieldSort("n").order(SortOrder.DESC), INDEX);
        assertThat(page.getList()).extracting(hit -> ((Map) hit).get("n")).containsExactly(3, 2);

        // The request asks for size 100, but the PageRequest wins: page 2 of size 2 skips 4 hits
        // of the ascending order 1..5 and leaves only n = 5.
        SearchRequest request = new SearchRequest(INDEX).source(new SearchSourceBuilder().sort("n").size(100));
        page = template.search(PageRequest.of(2, 2), request);
        assertThat(page.getList()).extracting(hit -> ((Map) hit).get("n")).containsExactly(5);
        assertThat(page.getTotal()).isEqualTo(5);
    }

    @Test
    void searchesLists() throws Exception {
        addDocs();
        // The list form returns each hit's source fields merged with the metadata keys _id, _index
        // and _score.
        List<Map> hits = template.search(QueryBuilders.termQuery("n", 2), INDEX);
        assertThat(hits).hasSize(1);
        assertThat(hits.get(0)).containsEntry("_id", "2").containsEntry("_index", INDEX)
                .containsEntry("text", "doc 2").containsKey("_score");

        hits = template.search(QueryBuilders.matchAllQuery(), SortBuilders.fieldSort("n").order(SortOrder.DESC), INDEX);
        // Without paging, the list search returns all five hits in the requested descending order.
        assertThat(hits).extracting(hit -> hit.get("n")).containsExactly(5, 4, 3, 2, 1);

        // With highlighting on text, the hit's text value is replaced by the highlighted fragment
        // wrapped in the default <em> tags.
        SearchRequest request = new SearchRequestBuilder(INDEX).match("text", "3").highlight("text").build();
        hits = template.search(request);
        assertThat(hits).extracting(hit -> hit.get("text")).containsExactly("doc <em>3</em>");
    }
}
