/*
 * Extends the influxdb-java client with convenience calls: database and retention-policy DDL;
 * queries given as raw text, as bound parameters or as named templates; conversion of results into
 * POJOs or row maps; and point writes from maps or annotated objects. Template queries fetch their
 * SQL from the injected InfluxSQLBuilder, render it, and pass the text to query(String), which
 * wraps it for the inherited query(Query). The database field mirrors the client's current
 * database and is read only by the retention-policy commands, so setDatabase or the seven-argument
 * constructor must set it first. The result helpers turn each series row into a map keyed by
 * column name and merged with the series tags.
 */
package cn.lornetia.data.influxdb;

import cn.lornetia.data.influxdb.sqltemplate.SqlMeta;
import cn.lornetia.data.influxdb.sqltemplate.SqlTemplate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.BoundParameterQuery;
import org.influxdb.dto.Point;
import org.influxdb.dto.Pong;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.influxdb.impl.InfluxDBImpl;
import org.influxdb.impl.InfluxDBResultMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import retrofit2.Retrofit;

public class InfluxDbTemplate extends InfluxDBImpl {
    /**
     * Injected by Spring as a field, not by any constructor; the queryTemplate methods dereference
     * it, so they need this instance to be a Spring bean.
     */
    @Autowired
    private InfluxSQLBuilder influxSQLBuilder;
    private final static Logger logger = LoggerFactory.getLogger(InfluxDbTemplate.class);

    public InfluxDbTemplate(String url, String username, String password, OkHttpClient.Builder okHttpBuilder, InfluxDB.ResponseFormat responseFormat) {
        super(url, username, password, okHttpBuilder, responseFormat);
    }

    public InfluxDbTemplate(String url, String username, String password, OkHttpClient.Builder okHttpBuilder, Retrofit.Builder retrofitBuilder, InfluxDB.ResponseFormat responseFormat) {
        super(url, username, password, okHttpBuilder, retrofitBuilder, responseFormat);
    }

    public InfluxDbTemplate(String url, String username, String password, OkHttpClient.Builder client) {
        super(url, username, password, client);
    }

    /**
     * Held alongside the superclass's own database setting so the retention-policy commands can
     * name it; it stays null until the seven-argument constructor or setDatabase assigns it.
     */
    private String database;

    public InfluxDbTemplate(String url, String username, String password, OkHttpClient.Builder client, String database, String retentionPolicy, InfluxDB.ConsistencyLevel consistency) {
        super(url, username, password, client, database, retentionPolicy, consistency);
        this.database = database;
    }

    @Override
    public InfluxDB setDatabase(String database) {
        // Records the name before delegating, so this field and the client stay in step.
        this.database = database;
        return super.setDatabase(database);
    }

    /**
     * 创建数据库
     * @param database
     */
    public boolean createDataBase(String database) {
        // The name goes through quoteIdentifier before it is spliced into the statement; the
        // result is true when the returned QueryResult carries no error.
        QueryResult result = query(new Query("CREATE DATABASE " + quoteIdentifier(database)));
        return !result.hasError();
    }

    /**
     * 删除数据库
     * @param database
     */
    public boolean dropDataBase(String database){
        // Uses the same quoting and success test as createDataBase.
        QueryResult result = query(new Query("DROP DATABASE "+quoteIdentifier(database)));
        return !result.hasError();
    }

    /**
     * 获取当前库的所有表(measurement)
     */
    public List<String> measurements() {
        QueryResult queryResult = query(new Query("SHOW MEASUREMENTS"));
        // Only the first result and its first series are read. When there are no measurements the
        // series list is null and an empty list comes back. Otherwise, the first column of each
        // value row holds one measurement name.
        QueryResult.Result result = queryResult.getResults().get(0);
        if (result.getSeries() == null) {
            return new LinkedList<>();
        }
        QueryResult.Series series = result.getSeries().get(0);
        return series.getValues().stream().map(objects -> objects.get(0).toString()).collect(Collectors.toList());
    }

    /**
     * Performs plain text substitution: each non-null entry replaces every occurrence of $key with
     * value.toString(), in the map's iteration order. For example, host='$h' with {h: a} becomes
     * host='a'. Unlike query(String, Map), values end up inside the command text and are not sent
     * as bound parameters.
     */
    public String replaceCommandsParamters(String command, Map<String, Object> parameters) {
        // A command with no $ returns unchanged without touching parameters, so null is accepted
        // there.
        if (StringUtils.indexOf(command, "$") < 0) {
            return command;
        }
        // Otherwise a null map fails here with IllegalArgumentException.
        Assert.notNull(parameters, "influxdb command paramters is null");
        for (String key : parameters.keySet()) {
            // Null values are skipped, which leaves their placeholder in the command.
            if (parameters.get(key) != null) {
                String value = parameters.get(key).toString();
                command = StringUtils.replace(command, "$" + key, value);
            }
        }
        return command;
    }

    public QueryResult query(String command) {
        logger.debug("query command:{}", command);
        return this.query(new Query(command));
    }

    public QueryResult query(String command, Map<String, Object> parameters) {
        // Values travel as InfluxDB bound parameters next to the command, which refers to them as
        // $key; a null or empty map yields a query with no bindings.
        BoundParameterQuery.QueryBuilder queryBuilder = BoundParameterQuery.QueryBuilder.newQuery(command);
        if (null != parameters && parameters.size() > 0) {
            for (String key : parameters.keySet()) {
                queryBuilder.bind(key, parameters.get(key));
            }
        }
        BoundParameterQuery query = queryBuilder.create();
        logger.debug("InfluxDbTemplate query command:{},params:{}", query.getCommand(), parameters);
        return this.query(query);
    }


    public QueryResult queryTemplate(String name, Map<String, Object> parameters) {
        // Uses the empty namespace, the same key form that InfluxSQLBuilder.getTemplate(name)
        // looks up.
        return queryTemplate("", name, parameters);
    }

    public QueryResult queryTemplate(String namespace, String name, Map<String, Object> parameters) {
        // Looks up the template by namespace and name, renders it with the map, and sends the
        // resulting text through query(String).
        SqlTemplate sqlTemplate = influxSQLBuilder.getTemplate(namespace, name);
        SqlMeta sqlMeta = sqlTemplate.process(parameters);
        return this.query(sqlMeta.getSql());
    }

    public QueryResult queryTemplate(String namespace, String name, Object root) {
        SqlTemplate sqlTemplate = influxSQLBuilder.getTemplate(namespace, name);
        // Unlike the Map overload, an unknown name stops here with IllegalArgumentException before
        // any rendering.
        Assert.notNull(sqlTemplate, "influxdb sql not exists");
        SqlMeta sqlMeta = sqlTemplate.process(root);
        return this.query(sqlMeta.getSql());
    }

    public <T> List<T> query(String command, Class<T> clazz) {
        // Sends the raw command and maps its rows onto clazz through resolveResultPojo.
        return resolveResultPojo(query(command), clazz);
    }

    /**
     * 解析查询结果
     * @param queryResult
     * @param clazz
     */
    public <T> List<T> resolveResultPojo(QueryResult queryResult, Class<T> clazz) {
        // 定义返回结果
        InfluxDBResultMapper resultMapper = new InfluxDBResultMapper();
        // InfluxDBResultMapper matches series columns to fields of clazz, which must carry the
        // library's @Measurement annotation.
        return resultMapper.toPOJO(queryResult, clazz);
    }

    /**
     * 值解析
     * @param queryResult 结果集
     * @return null or map
     */
    public Map resolveResultObject(QueryResult queryResult) {
        // 解析结果集
        List<Map> seriesList = resolveResultToMap(queryResult);
        // Returns the first row map of the first series that has rows, or null when no row was
        // produced.
        return CollectionUtils.isEmpty(seriesList) ? null : seriesList.get(0);
    }

    /**
     * 解析查询结果至Map
     *
     * @param queryResult the query result
     * @return the list
     */
    public List<Map> resolveResultToMap(QueryResult queryResult) {
        // A null result fails fast. Null inner results and results without series are skipped, so
        // an error-only response yields an empty list. Series are walked in order, and their rows
        // are appended to one shared list.
        Objects.requireNonNull(queryResult, "queryResult");
        // 定义返回结果
        List<Map> result = new LinkedList<>();
        // 遍历查询结果
        queryResult.getResults().stream().filter(internalResult -> Objects.nonNull(internalResult) && Objects.nonNull(internalResult.getSeries()))
                .forEach(internalResult -> internalResult.getSeries().stream().
                        forEachOrdered(series -> parseSeriesAs(series, result)));
        return result;
    }
    /**
     * Pairs each row's values with column names by position and then adds the series tags. For
     * example, columns [time, value], row [t1, 3] and tags {host: a} give {time: t1, value: 3,
     * host: a}.
     */
    private void parseSeriesAs(QueryResult.Series series, List<Map> result) {
        List<String> columns = series.getColumns();
        Map<String, String> tags = series.getTags();
        for (List<Object> row : series.getValues()) {
            int index = 0;
            Map map = new HashMap<>();
            for (Object obj : row) {
                map.put(columns.get(index++), obj);
            }
            // 将TAG一并放入返回结果
            if (Objects.nonNull(tags)) {
                // Tags are added after the columns, so a tag that shares a column's name replaces
                // that column's value in the map.
                map.putAll(tags);
            }
            // 将一行数据插入返回结果
            result.add(map);
        }
    }

    /**
     * 写入数据
     * @param measurement 表
     * @param fields 字段
     */
    public void write(String measurement, Map<String, String> tags, Map<String, Object> fields) {
        // Passing time 0 selects the current-time default, so the null unit is never read.
        write(measurement, tags, fields, 0, null);
    }

    /**
     * 写入数据
     * @param time 如果没有默认为当前时间
     */
    public void write(String measurement, Map<String, String> tags, Map<String, Object> fields, long time, TimeUnit timeUnit) {
        Point.Builder builder = Point.measurement(measurement);
        // The current time in milliseconds is set first as the default, and a positive time below
        // replaces it. For example, time 5 with SECONDS stamps the point at second 5, while 0 or a
        // negative value keeps now.
        builder.time(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        builder.tag(tags);
        builder.fields(fields);
        if (0 < time) {
            builder.time(time, timeUnit);
        }
        logger.debug("influxDB insert data:{}", builder.build().toString());
        this.write(builder.build());
    }

    /**
     * 写入一个POJO对象,必须有指定注解
     * @param clazz 对象的class
     *
     */
    public <T> void write(Class<T> clazz, T data) {
        // The measurement name and fields come from the class's influxdb-java annotations and from
        // the values held in data.
        Point point = Point.measurementByPOJO(clazz).addFieldsFromPOJO(data).build();
        this.write(point);
    }

    /**
     * Reports reachability as a boolean: true when ping returns a Pong, and false when it returns
     * null or throws; an exception's stack trace is printed, not rethrown.
     */
    public boolean ping2() {
        boolean isConnected = false;
        try {
            Pong pong = super.ping();
            if (pong != null) {
                isConnected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnected;
    }


    public void createDefaultRetentionPolicy() {
        // Creates a policy named default on the stored database with a 30-day duration and
        // replication 1, and makes it the default, e.g. CREATE RETENTION POLICY "default" ON
        // "mydb" DURATION 30d REPLICATION 1 DEFAULT.
        String command = String.format("CREATE RETENTION POLICY %s ON %s DURATION %s REPLICATION %s DEFAULT",
                                       quoteIdentifier("default"), quoteIdentifier(database), "30d", 1);
        this.query(command);
    }

    public void createRetentionPolicy(String policyName, String duration, int replication, Boolean isDefault) {
        // The policy name and database are quoted, but the duration is inserted as given, so
        // callers pass an InfluxQL duration literal such as 7d.
        String sql = String.format("CREATE RETENTION POLICY %s ON %s DURATION %s REPLICATION %s ",
                                   quoteIdentifier(policyName), quoteIdentifier(database), duration, replication);
        // isDefault is unboxed here, so it must not be null; true appends DEFAULT to make this the
        // database's default policy.
        if (isDefault) {
            sql = sql + " DEFAULT";
        }
        this.query(sql);
    }

    private static String quoteIdentifier(String identifier) {
        String value = identifier == null ? "" : identifier;
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again; a"b becomes "a\"b", wrapped in double quotes.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
