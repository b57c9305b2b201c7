/*
 * Unit test, with no server, that builds a SearchRequest through SearchRequestBuilder's fluent
 * calls and inspects the SearchSourceBuilder it produces.
 */
package cn.lornetia.data.elasticsearch.search;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;

import static org.assertj.core.api.Assertions.assertThat;

class SearchRequestBuilderTest {

    @Test
    void shapesTheRequest() {
        SearchRequest request = new SearchRequestBuilder("a", "b")
                .match("title", "x")
                .term("tag", "y")
                .pageable(PageRequest.of(3, 20))
                .sort("n")
                .sort("m", SortOrder.DESC)
                .highlight("title", "<b>", "</b>")
                .aggregation(AggregationBuilders.terms("tags").field("tag"))
                .build();
        SearchSourceBuilder source = request.source();
        assertThat(request.indices()).containsExactly("a", "b");
        // Only the term query is left, so the later term call replaced the earlier match instead
        // of combining with it.
        assertThat(source.query()).isEqualTo(QueryBuilders.termQuery("tag", "y"));
        // PageRequest.of(3, 20) is zero-based, so from = 3 × 20 = 60 and size = 20.
        assertThat(source.from()).isEqualTo(60);
        assertThat(source.size()).isEqualTo(20);
        // Sorts keep their call order, and sort(field) without an order sorts ascending.
        assertThat(source.sorts()).extracting(Object::toString)
                .containsExactly("{\n  \"n\" : {\n    \"order\" : \"asc\"\n  }\n}", "{\n  \"m\" : {\n    \"order\" : \"desc\"\n  }\n}");
        assertThat(source.highlighter().fields()).extracting(field -> field.name()).containsExactly("title");
        // The three-argument highlight sets the custom pre tag instead of the default.
        assertThat(source.highlighter().preTags()).containsExactly("<b>");
        assertThat(source.aggregations().getAggregatorFactories()).extracting(agg -> agg.getName()).containsExactly("tags");
    }
}
