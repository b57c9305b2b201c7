/*
 * Builds an Elasticsearch SearchRequest through chained calls that each edit one shared
 * SearchSourceBuilder and return the builder itself. The constructor fixes the target indices.
 * Query, paging, sort, highlight and aggregation calls may come in any order, and build attaches
 * the accumulated source to the request. Nothing reaches the request until build is called.
 */
package cn.lornetia.data.elasticsearch.search;

import java.util.Objects;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;

/**
 * SearchRequest 构建器
 */
public class SearchRequestBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SearchRequestBuilder.class);

    private String[] indices;

    private SearchRequest searchRequest;

    private SearchSourceBuilder sourceBuilder;

    /**
     * Creates the request and an empty source up front, so every later chained call has a source
     * to modify.
     */
    public SearchRequestBuilder(String... indices) {
        this.indices = indices;
        this.searchRequest = new SearchRequest(indices);
        this.sourceBuilder = new SearchSourceBuilder();
    }

    /**
     * query, match and term all set the source's single query slot, so when more than one is
     * called only the last one survives; several conditions need one compound QueryBuilder.
     */
    public SearchRequestBuilder query(QueryBuilder queryBuilder) {
        sourceBuilder.query(queryBuilder);
        return this;
    }

    public SearchRequestBuilder match(String field, Object value) {
        sourceBuilder.query(QueryBuilders.matchQuery(field, value));
        return this;
    }

    public SearchRequestBuilder term(String field, Object value) {
        sourceBuilder.query(QueryBuilders.termQuery(field, value));
        return this;
    }

    public SearchRequestBuilder pageable(Pageable pageable) {
        // Converts Spring paging to from/size: zero-based page 2 with size 10 gives offset 20, so
        // hits 20 to 29 are requested.
        return pageable((int) pageable.getOffset(), pageable.getPageSize());
    }

    public SearchRequestBuilder pageable(int from, int size) {
        sourceBuilder.from(from).size(size);
        return this;
    }

    public SearchRequestBuilder sort(String field) {
        // Defaults to ascending order.
        return sort(field, SortOrder.ASC);
    }

    public SearchRequestBuilder sort(String field, SortOrder order) {
        SortBuilder sortBuilder = SortBuilders.fieldSort(field)
                .order(order);
        return sort(sortBuilder);
    }

    /**
     * Unlike the query, sorts accumulate: each call appends another sort key, applied in call
     * order.
     */
    public SearchRequestBuilder sort(SortBuilder sortBuilder) {
        sourceBuilder.sort(sortBuilder);
        return this;
    }

    public SearchRequestBuilder highlight(String field) {
        HighlightBuilder highlightBuilder = new HighlightBuilder();
        highlightBuilder.field(field);
        return highlight(highlightBuilder);
    }

    public SearchRequestBuilder highlight(String field, String preTag, String postTag) {
        HighlightBuilder highlightBuilder = new HighlightBuilder();
        highlightBuilder.preTags(preTag).postTags(postTag);
        highlightBuilder.field(field);
        return highlight(highlightBuilder);
    }

    /**
     * A null builder is ignored and leaves any earlier highlighter in place.
     */
    public SearchRequestBuilder highlight(HighlightBuilder highlightBuilder) {
        if (Objects.nonNull(highlightBuilder)) {
            sourceBuilder.highlighter(highlightBuilder);
        }
        return this;
    }

    public SearchRequestBuilder aggregation(AggregationBuilder aggregationBuilder) {
        sourceBuilder.aggregation(aggregationBuilder);
        return this;
    }

    /**
     * Logs the source at debug level, then attaches it; each call returns the same SearchRequest
     * instance held by this builder.
     */
    public SearchRequest build() {
        logger.debug("Search reuqest builder:{}", sourceBuilder.toString());
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

}
