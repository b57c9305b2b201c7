/*
 * Wraps a RestHighLevelClient in index and document operations, plus searches whose hits are
 * flattened into plain maps. Index methods call the client's indices API and return
 * acknowledgement flags or lists of names. Document methods index, update or delete a single
 * document addressed by index and id. Every search path calls restHighLevelClient.search and then
 * passes the response to either getHitPage, which adds the reported total and the pageable's size
 * and number, or getHitLists, which returns the hits alone. Both of those turn each hit into a map
 * through searchHitToMap.
 */
package cn.lornetia.data.elasticsearch;

import cn.lornetia.common.map.MapUtil;
import cn.lornetia.common.utils.StringUtil;
import cn.lornetia.core.page.PageResult;
import cn.lornetia.data.elasticsearch.curd.DocumentOperations;
import cn.lornetia.data.elasticsearch.index.IndexOperations;
import cn.lornetia.data.elasticsearch.search.SearchRequestBuilder;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexTemplatesRequest;
import org.elasticsearch.client.indices.GetIndexTemplatesResponse;
import org.elasticsearch.client.indices.IndexTemplateMetaData;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.util.Assert;

public abstract class AbstractElasticsearchRestHighLevelTemplate implements IndexOperations, DocumentOperations {
    private static final Logger logger = LoggerFactory.getLogger(AbstractElasticsearchRestHighLevelTemplate.class);
    /**
     * Elasticsearch Rest High Level Client
     */
    protected final RestHighLevelClient restHighLevelClient;

    /**
     * The client is stored exactly as given and shared by every operation; nothing here closes it,
     * so its lifecycle belongs to whoever constructs the template.
     */
    public AbstractElasticsearchRestHighLevelTemplate(RestHighLevelClient restHighLevelClient) {
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * Builds a page from a response whose hits are already limited by from/size, so the list holds
     * only the current page while count is the server's total across all pages.
     */
    protected PageResult getHitPage(SearchResponse response, Pageable pageable) {
        SearchHits searchHits = response.getHits();
        List<Map> result = new LinkedList<>();
        // The total is taken from the response as reported and narrowed to int before it goes into
        // the page.
        int count = (int) searchHits.getTotalHits().value;
        searchHits.forEach((searchHit) -> result.add(searchHitToMap(searchHit)));
        // Page size and page number are copied from the pageable unchanged; Spring Data page
        // numbers start at 0.
        return PageResult.of(result, count, pageable.getPageSize(), pageable.getPageNumber());
    }

    /**
     * Used by the unpaged searches; only the hits in the response are mapped and the total is
     * dropped.
     */
    protected List getHitLists(SearchResponse response) {
        SearchHits searchHits = response.getHits();
        List<Map> result = new LinkedList<>();
        searchHits.forEach((searchHit) -> result.add(searchHitToMap(searchHit)));
        return result;
    }

    /**
     * Metadata keys go in first, then source fields, then highlights, so later entries replace
     * earlier ones under the same key.
     */
    protected Map searchHitToMap(SearchHit searchHit) {
        Map map = new HashMap();
        map.put("_id", searchHit.getId());
        map.put("_index", searchHit.getIndex());
        map.put("_score", searchHit.getScore());
        // A source field named "_id", "_index" or "_score" would replace the metadata value put
        // just above.
        map.putAll(searchHit.getSourceAsMap());
        // For each highlighted field, the source value is replaced by the first highlighted
        // fragment only. For example, a source title "quick fox" highlighted on "fox" ends up as
        // that single fragment string.
        if (MapUtil.isNotEmpty(searchHit.getHighlightFields())) {
            searchHit.getHighlightFields().forEach((s, highlightField) ->
                    map.put(s, highlightField.fragments()[0].string()));
        }
        return map;
    }

    @Override
    public List<String> getAllIndices() throws IOException {
        // A request with no alias names asks about every index, and the keys of the returned map
        // are index names, so they serve as the index list.
        GetAliasesRequest request = new GetAliasesRequest();
        GetAliasesResponse getAliasesResponse = restHighLevelClient.indices().getAlias(request, RequestOptions.DEFAULT);
        Map<String, Set<AliasMetaData>> map = getAliasesResponse.getAliases();
        return map.keySet().stream().collect(Collectors.toList());
    }

    @Override
    public List getAllTemplates() throws IOException {
        GetIndexTemplatesRequest request = new GetIndexTemplatesRequest();
        GetIndexTemplatesResponse response = restHighLevelClient.indices().getIndexTemplate(request, RequestOptions.DEFAULT);
        List<IndexTemplateMetaData> indexTemplates = response.getIndexTemplates();
        // Only template names are kept; their patterns, settings and mappings are discarded.
        return indexTemplates.stream().map(IndexTemplateMetaData::name).collect(Collectors.toList());
    }

    /**
     * Create index
     *
     * @param createIndexRequest
     * @throws Exception
     */
    @Override
    public boolean createIndex(CreateIndexRequest createIndexRequest) throws Exception {
        // Logs the request's toString, which is built before logging even when debug output is
        // off.
        logger.debug("create index:{}", createIndexRequest.toString());
        CreateIndexResponse createIndexResponse = restHighLevelClient.indices().create(createIndexRequest, RequestOptions.DEFAULT);
        return createIndexResponse.isAcknowledged();
    }

    /**
     * Create index
     *
     * @param index
     * @throws Exception
     */
    @Override
    public boolean createIndex(String index) throws Exception {
        // Creates the index with server defaults for settings and mappings and returns whether the
        // cluster acknowledged it.
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
        return restHighLevelClient.indices().create(createIndexRequest, RequestOptions.DEFAULT).isAcknowledged();
    }

    /**
     * whether index exists
     *
     * @param indexes
     * @throws IOException
     */
    @Override
    public boolean existsIndex(String... indexes) throws IOException {
        // With several names, the server reports true only when each named index exists.
        GetIndexRequest indexRequest = new GetIndexRequest(indexes);
        return restHighLevelClient.indices().exists(indexRequest, RequestOptions.DEFAULT);
    }

    /**
     * remove index
     *
     * @param index
     * @throws Exception
     */
    @Override
    public boolean removeIndex(String index) throws Exception {
        // Checks existence first so a missing index surfaces as a plain Exception here rather than
        // as an error from the delete call.
        if (!existsIndex(index)) {
            throw new Exception("index not exists");
        }
        DeleteIndexRequest request = new DeleteIndexRequest(index);
        AcknowledgedResponse response = restHighLevelClient.indices().delete(request, RequestOptions.DEFAULT);
        logger.debug("remove index result:{}", response.toString());
        return response.isAcknowledged();
    }

    /**
     * insert entry or update entry
     *
     * @param index index name
     * @param id entry id
     * @param data entry map
     * @return entry id
     * @throws IOException
     */
    @Override
    public String add(String index, String id, Map data) throws IOException {
        IndexRequest indexRequest = new IndexRequest(index);
        // With a blank id, none is set and Elasticsearch generates one. With a given id, an
        // existing document is replaced as a whole.
        if (StringUtil.isNotBlank(id)) {
            indexRequest.id(id);
        }
        indexRequest.source(data);
        IndexResponse indexResponse = restHighLevelClient.index(indexRequest, RequestOptions.DEFAULT);
        logger.debug("document add:{}", JSON.toJSONString(indexResponse));
        // Returns the id actually stored, which is the generated one when no id was passed.
        return indexResponse.getId();
    }

    /**
     * update(partial update) entry
     *
     * @param index index name
     * @param id entry id
     * @param data entry map
     * @throws IOException
     */
    @Override
    public void update(String index, String id, Map data) throws IOException {
        // Assert.hasLength throws IllegalArgumentException for null or empty strings; a
        // whitespace-only value still passes.
        Assert.hasLength(index, "index 不能为空");
        Assert.hasLength(id, "id 不能为空");
        // doc() merges the given fields into the stored document and leaves other fields
        // untouched. The target document must already exist, or the client raises an error.
        UpdateRequest updateRequest = new UpdateRequest(index, id).doc(data);
        UpdateResponse updateResponse = restHighLevelClient.update(updateRequest, RequestOptions.DEFAULT);
        logger.debug("document update result:{}", JSON.toJSONString(updateResponse));
    }

    /**
     * update entry by script
     *
     * @param index index name
     * @param id entry id
     * @param script update script
     * @throws Exception
     */
    @Override
    public void updateScript(String index, String id, Script script) throws Exception {
        Assert.hasLength(index, "index 不能为空");
        Assert.hasLength(id, "id 不能为空");
        UpdateRequest updateRequest = new UpdateRequest(index, id);
        // The script runs against the stored document in place of a merge document.
        updateRequest.script(script);
        UpdateResponse updateResponse = restHighLevelClient.update(updateRequest, RequestOptions.DEFAULT);
        logger.debug("document update script result:{}", JSON.toJSONString(updateResponse));
    }

    /**
     * remove entry
     *
     * @param index index name
     * @param id entry id
     * @throws Exception
     */
    @Override
    public boolean deleteDoc(String index, String id) throws Exception {
        Assert.hasLength(index, "index 不能为空");
        Assert.hasLength(id, "id 不能为空");
        DeleteRequest deleteRequest = new DeleteRequest(index, id);
        DeleteResponse deleteResponse = restHighLevelClient.delete(deleteRequest, RequestOptions.DEFAULT);
        logger.debug("delete doc:{}", JSON.toJSONString(deleteResponse));
        // A missing document does not throw: the response carries NOT_FOUND and this method
        // returns false.
        return DocWriteResponse.Result.DELETED.equals(deleteResponse.getResult());
    }

    /**
     * count index
     *
     * @param index index name
     * @throws Exception
     */
    public long count(String index) throws Exception {
        // Counts every document in the index by delegating with a match-all query.
        return count(index, QueryBuilders.matchAllQuery());
    }

    /**
     * Size 0 means only the total comes back and no hits are fetched. The total is tracked
     * exactly, so it is not a lower bound once it passes the server's default threshold.
     */
    public long count(String index, QueryBuilder queryBuilder) throws Exception {
        Assert.hasLength(index, "index 不能为空");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().size(0).trackTotalHits(true);
        searchSourceBuilder.query(queryBuilder);
        SearchRequest searchRequest = new SearchRequest(index);
        searchRequest.source(searchSourceBuilder);
        logger.debug("document count query:{}", searchSourceBuilder.toString());
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = searchResponse.getHits();
        logger.debug("count doc:{}", JSON.toJSONString(searchResponse));
        // The total is returned as a long here, unlike getHitPage, which narrows it to int.
        return hits.getTotalHits().value;
    }

    /**
     * query
     *
     * @param pageable Pageable
     * @param queryBuilder QueryBuilder
     * @param index indices
     * @return PageResult
     */
    @Override
    public PageResult search(Pageable pageable, QueryBuilder queryBuilder, String... index) throws IOException {
        // Query, paging and sort are assembled by SearchRequestBuilder across the given indices,
        // and the response is mapped into a page.
        SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(index);
        SearchRequest searchRequest = searchRequestBuilder
                .query(queryBuilder)
                .pageable(pageable)
                .build();
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        logger.debug("document search result:{}", JSON.toJSONString(searchResponse));
        return getHitPage(searchResponse, pageable);
    }

    /**
     * query
     *
     * @param pageable Pageable
     * @param queryBuilder QueryBuilder
     * @param sortBuilder SortBuilder
     * @param index indices
     * @return PageResult
     */
    @Override
    public PageResult search(Pageable pageable, QueryBuilder queryBuilder, SortBuilder sortBuilder, String... index) throws IOException {
        SearchRequestBuilder searchRequestBuilder = new SearchRequestBuilder(index);
        SearchRequest searchRequest = searchRequestBuilder
                .query(queryBuilder)
                .pageable(pageable)
                .sort(sortBuilder)
                .build();
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        logger.debug("document search result:{}", JSON.toJSONString(searchResponse));
        return getHitPage(searchResponse, pageable);
    }

    /**
     * query
     *
     * @param pageable Pageable
     * @param searchRequest SearchRequest
     * @return PageResult
     */
    @Override
    public PageResult search(Pageable pageable, SearchRequest searchRequest) throws IOException {
        // The caller's request must already carry a source builder, and it is modified in place.
        // For example, page 2 with size 10 gives offset 20, so from is 20 and size is 10.
        searchRequest.source().from((int) pageable.getOffset()).size(pageable.getPageSize());
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        logger.debug("document search result:{}", JSON.toJSONString(searchResponse));
        return getHitPage(searchResponse, pageable);
    }

    /**
     * query
     *
     * @param queryBuilder QueryBuilder
     * @param index
     * @throws IOException
     */
    @Override
    public List search(QueryBuilder queryBuilder, String... index) throws IOException {
        // Delegates with a null sort, which the next overload skips.
        return search(queryBuilder, null, index);
    }

    /**
     * query
     *
     * @param queryBuilder QueryBuilder
     * @param sortBuilder
     * @param index
     * @throws IOException
     */
    @Override
    public List search(QueryBuilder queryBuilder, SortBuilder sortBuilder, String... index) throws IOException {
        // No from or size is set, so the server's default hit count applies and the list may be
        // shorter than the number of matching documents.
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryBuilder);
        if (Objects.nonNull(sortBuilder)) {
            sourceBuilder.sort(sortBuilder);
        }
        searchRequest.source(sourceBuilder);
        logger.debug("document search query:{}", sourceBuilder.toString());
        return search(searchRequest);
    }

    /**
     * query
     *
     * @param searchRequest
     * @throws IOException
     */
    @Override
    public List search(SearchRequest searchRequest) throws IOException {
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        logger.debug("document search result:{}", JSON.toJSONString(searchResponse));
        // Returns the mapped hits without any total.
        return getHitLists(searchResponse);
    }
}
