package cn.lornetia.data.elasticsearch.index;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.indices.CreateIndexRequest;

/**
 * 索引相关
 */
public interface IndexOperations {

    /**
     * 查询所有索引名称
     */
    List<String> getAllIndices() throws IOException;

    /**
     * 获取所有模板
     *
     * @throws IOException
     */
    List getAllTemplates() throws IOException;

    /**
     * 创建索引
     *
     * @throws Exception
     */
    boolean createIndex(CreateIndexRequest createIndexRequest) throws Exception;

    /**
     * 创建索引
     */
    boolean createIndex(String index) throws Exception;

    /**
     * 索引是否存在
     */
    boolean existsIndex(String... indices) throws IOException;

    /**
     * 删除索引
     *
     * @param index 索引名称
     * @return 是否成功
     */
    boolean removeIndex(String index) throws Exception;
}
