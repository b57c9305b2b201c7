package cn.lornetia.data.elasticsearch.curd;

import cn.lornetia.core.page.PageResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.sort.SortBuilder;
import org.springframework.data.domain.Pageable;

/**
 * Document writes and searches. Write methods name the target index explicitly. The search
 * overloads come in two groups. Those taking a Pageable return a PageResult. Those without one
 * return a plain List with no paging. The fields varargs lists which fields each hit should
 * return. The SearchRequest overloads take a request the caller has built, for example with
 * SearchRequestBuilder, so index, query and sort come from that request rather than from separate
 * arguments.
 */
public interface DocumentOperations {

    /**
     * 添加数据
     *
     * @param index 索引名称
     * @param id    数据ID
     * @param data  数据
     * @throws IOException
     */
    String add(String index, String id, Map data) throws IOException;

    /**
     * 修改数据
     *
     * @param index 索引名称
     * @param id    数据ID
     * @param data  数据
     * @throws IOException
     */
    void update(String index, String id, Map data) throws IOException;

    /**
     * 修改脚本
     *
     * @param index  索引名称
     * @param id     数据ID
     * @param script 脚本
     */
    void updateScript(String index, String id, Script script) throws Exception;

    /**
     * 根据ID删除数据
     *
     * @param index  索引
     * @param id     数据ID
     */
    boolean deleteDoc(String index, String id) throws Exception;

    /**
     * 分页查询
     *
     * @param pageable 分页参数
     * @param query    查询条件
     * @param fields   返回字段
     * @return PageResult
     * @throws IOException
     */
    PageResult search(Pageable pageable, QueryBuilder query, String... fields) throws IOException;

    /**
     * 分页查询
     *
     * @param pageable 分页参数
     * @param query    查询条件
     * @param sort     排序字段
     * @param fields   返回字段
     * @return PageResult
     * @throws IOException
     */
    PageResult search(Pageable pageable, QueryBuilder query, SortBuilder sort, String... fields) throws IOException;

    /**
     * 分页查询
     *
     * @param pageable      分页参数
     * @param searchRequest 请求条件
     * @return PageResult
     * @throws IOException
     */
    PageResult search(Pageable pageable, SearchRequest searchRequest) throws IOException;

    /**
     * 不分页查询
     *
     * @param query  查询条件
     * @param sort   排序字段
     * @param fields 返回字段
     * @return List
     */
    List search(QueryBuilder query, SortBuilder sort, String... fields) throws IOException;

    /**
     * 不分页查询
     *
     * @param query  查询条件
     * @param fields 返回字段
     * @return List
     */
    List search(QueryBuilder query, String... fields) throws IOException;

    /**
     * 不分页查询
     *
     * @param searchRequest 请求参数
     * @return List
     */
    List search(SearchRequest searchRequest) throws IOException;

}
