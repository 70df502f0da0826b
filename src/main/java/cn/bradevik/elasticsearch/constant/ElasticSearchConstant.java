/*
 * Shared constants and process-wide caches: a whitespace pattern, mapping keys, transfer index
 * naming, paging limits, description texts and ConcurrentHashMap caches keyed by class or method.
 * THRESHOLD_DOC_SIZE works out to 10000 / 10 = 1000 by integer division.
 */
package cn.bradevik.elasticsearch.constant;

import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;
import cn.bradevik.elasticsearch.model.analysis.vo.ReturnDetail;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * @Description 全局常量配置文件
 */
public final class ElasticSearchConstant {

    /**
     * Matches a single whitespace character or a run of them, such as spaces, tabs, carriage
     * returns or newlines.
     */
    public static final Pattern PATTERN = Pattern.compile("\\s+|\t|\r|\n");

    public static final String FIELD_PARAM_TYPE = "type";

    public static final String FIELD_PROPERTIES = "properties";

    public static final String TRANSFER_INDEX_NAME = "transfer";

    public static final int TRANSFER_INDEX_VERSION = 1;

    /**
     * Evaluates to transfer_v1, so changing the name or version above changes the index name.
     */
    public static final String TRANSFER_INDEX = String.format("%s_v%s", TRANSFER_INDEX_NAME, TRANSFER_INDEX_VERSION);


    /**
     * 默认最大索引条数
     * */
    public static final Integer MAX_DOC_SIZE = 10000;


    /**
     * 默认的循环查询次数
     * */
    public static final Integer DEFAULT_LOOP_PAGE_NUM = 10;

    /**
     * 循环查询阈值 - （超过这个数据需要走查询流程）
     * */

    public static final Integer THRESHOLD_DOC_SIZE = MAX_DOC_SIZE / DEFAULT_LOOP_PAGE_NUM;

    /**
     * 创建索引和mapping的描述
     * */
    public static final String DESC_CREATE_INDEX_MAPPING = "创建index和mapping";
    /**
     * 更新mapping的描述
     * */
    public static final String DESC_UPDATE_MAPPING = "更新mapping";

    /**
     * 创建索引和mapping，并且迁移数据的描述
     * */
    public static final String DESC_CREATE_INDEX_MAPPING_AND_TRANSFER_DB = "创建index和mapping,并且迁移数据";



    /**
     * The caches are static ConcurrentHashMaps, so every caller in the process shares them and may
     * read or fill them from several threads.
     */
    public static final Map<Class<?>, ElasticSearchEntityRepositoryDetail> REPOSITORY_DETAIL_CACHE = new ConcurrentHashMap<>();


    public static final Map<Method, String[]> METHOD_INDEX_CACHE = new ConcurrentHashMap<>();

    public static final Map<Class<?>, ReturnDetail> RETURN_DETAIL_CACHE = new ConcurrentHashMap<>();


    /**
     * Sort field for ordering by document id.
     */
    public static final String SORT_ID = "_id";

    /**
     * jpa的存储结构
     * */
    public static final Map<Method, Map<String, SearchKeyword>> JPA_SEARCH_CACHE = new ConcurrentHashMap<>();

    /**
     * Keys for reading a name and the settings section.
     */
    public static final String SETTING_NAME = "name";

    public static final String SETTING = "settings";



}
