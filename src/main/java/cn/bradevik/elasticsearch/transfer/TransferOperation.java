/*
 * Once per entity class and IndexDescription version, either creates the index, creates it and
 * copies documents from an older index, or updates the mapping of an existing index, then stores
 * the outcome as a TransferInfo document. operationDocumentAndTransferDb drives the flow:
 * findTransferInfo checks TRANSFER_INDEX_NAME for a record with the same className and
 * transferVersion and stops if one exists; otherwise it runs createIndex, then transferDocuments
 * and moveAlias for an upgrade, and finally save. Every call uses the template's
 * RestHighLevelClient with the thread's ThreadLocalDetail request options, and IOExceptions are
 * rethrown as GlobalSystemException.
 */
package cn.bradevik.elasticsearch.transfer;

import cn.bradevik.elasticsearch.annotation.document.IndexDescription;
import cn.bradevik.elasticsearch.annotation.document.IndexSetting;
import cn.bradevik.elasticsearch.constant.enumeration.TransferType;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;
import cn.bradevik.elasticsearch.template.ElasticSearchRestTemplate;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.ReindexRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.DESC_CREATE_INDEX_MAPPING;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.DESC_CREATE_INDEX_MAPPING_AND_TRANSFER_DB;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.DESC_UPDATE_MAPPING;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.THRESHOLD_DOC_SIZE;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.TRANSFER_INDEX;
import static cn.bradevik.elasticsearch.constant.ElasticSearchConstant.TRANSFER_INDEX_NAME;

/**
 * 根据 IndexDescription 的版本创建索引, 更新映射或者迁移数据, 每一步记录为 TransferInfo
 */
@Slf4j
public class TransferOperation {

    private final ElasticSearchEntityRepositoryDetail entityRepositoryDetail;

    private final ElasticSearchRestTemplate elasticSearchRestTemplate;

    public TransferOperation(ElasticSearchEntityRepositoryDetail entityRepositoryDetail, ElasticSearchRestTemplate elasticSearchRestTemplate) {
        this.entityRepositoryDetail = entityRepositoryDetail;
        this.elasticSearchRestTemplate = elasticSearchRestTemplate;
    }

    /**
     * Example: the target index is absent, upgradeVersion is non-blank and the index named by
     * indexDescription.value() exists, so the code creates the new index, copies documents into
     * it, moves the alias and records a transfer. If upgradeVersion is blank or that source index
     * is missing, it creates the index and attaches the alias instead.
     */
    public void operationDocumentAndTransferDb() {
        IndexDescription indexDescription = entityRepositoryDetail.getIndexDescription();
        String className = entityRepositoryDetail.getEntityClass().getName();
        // The version is turned into a string because findTransferInfo matches it with a term
        // query on transferVersion.
        String transferVersion = String.valueOf(indexDescription.version());
        List<TransferInfo> transferInfos = findTransferInfo(className, transferVersion);
        // Any matching record means this class and version were already handled, so a repeated run
        // does nothing.
        if (!transferInfos.isEmpty()) {
            log.debug("{} version {} transferred:{}", className, transferVersion, transferInfos);
            return;
        }
        String index = entityRepositoryDetail.getIndexName();
        String sourceIndex = indexDescription.value();
        // transfer and updateAlias start false; only the upgrade branch sets them to true.
        TransferInfo transferInfo = new TransferInfo()
                .setClassName(className)
                .setVersion(indexDescription.version())
                .setTransferVersion(transferVersion)
                .setIndexName(index)
                .setUpgradeVersion(indexDescription.upgradeVersion())
                .setTransfer(false)
                .setUpdateAlias(false);
        if (!elasticSearchRestTemplate.exists(new GetIndexRequest(index))) {
            // Evaluated before createIndex, so this check sees the cluster as it was before the
            // new index was made.
            boolean transfer = StringUtils.isNotBlank(indexDescription.upgradeVersion())
                    && elasticSearchRestTemplate.exists(new GetIndexRequest(sourceIndex));
            createIndex(indexDescription, index);
            if (transfer) {
                transferDocuments(indexDescription.transferType(), sourceIndex, index);
                moveAlias(sourceIndex, index);
                // For a transfer, indexName is replaced by the source index and the new index goes
                // into upIndexName.
                transferInfo.setIndexName(sourceIndex).setUpIndexName(index).setTransfer(true).setUpdateAlias(true)
                        .setDesc(DESC_CREATE_INDEX_MAPPING_AND_TRANSFER_DB);
            } else {
                // With no upgrade there is no old alias holder, so the alias is attached directly
                // to the new index.
                elasticSearchRestTemplate.indexSetAlias(index, entityRepositoryDetail.getAlias());
                transferInfo.setDesc(DESC_CREATE_INDEX_MAPPING);
            }
        } else {
            try {
                // For an existing index only the mapping is pushed; no documents move.
                client().indices().putMapping(new PutMappingRequest(index).source(entityRepositoryDetail.getMapping()), ThreadLocalDetail.requestOptions());
            } catch (IOException e) {
                throw new GlobalSystemException(e);
            }
            transferInfo.setDesc(DESC_UPDATE_MAPPING);
        }
        save(transferInfo);
    }

    private List<TransferInfo> findTransferInfo(String className, String transferVersion) {
        SearchRequest searchRequest = new SearchRequest(TRANSFER_INDEX_NAME).source(new SearchSourceBuilder().query(QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("className", className))
                .must(QueryBuilders.termQuery("transferVersion", transferVersion))));
        try {
            // Each hit becomes a TransferInfo from its id and source map; the caller only checks
            // whether the list is empty.
            return Arrays.stream(client().search(searchRequest, ThreadLocalDetail.requestOptions()).getHits().getHits())
                    .map(hit -> new TransferInfo(hit.getId(), hit.getSourceAsMap()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    private void save(TransferInfo transferInfo) {
        // The random UUID serves as the document id and is also passed into xContentBuilder.
        String rowId = UUID.randomUUID().toString();
        IndexRequest indexRequest = new IndexRequest(TRANSFER_INDEX).id(rowId)
                .source(transferInfo.xContentBuilder(rowId))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        try {
            client().index(indexRequest, ThreadLocalDetail.requestOptions());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * 创建索引和映射, 前后执行 createMappingBefore 和 createMappingEnd
     */
    private void createIndex(IndexDescription indexDescription, String index) {
        // Hooks run in array order, each on a fresh instance from BeanUtils.instantiateClass, so
        // each hook class needs an instantiable no-arg constructor.
        Arrays.stream(indexDescription.createMappingBefore()).forEach(before -> BeanUtils.instantiateClass(before).before(elasticSearchRestTemplate));
        // settings() may be null when the entity has no usable IndexSetting.
        elasticSearchRestTemplate.createIndexMapping(index, entityRepositoryDetail.getMapping(), settings());
        Arrays.stream(indexDescription.createMappingEnd()).forEach(end -> BeanUtils.instantiateClass(end).end(elasticSearchRestTemplate));
    }

    /**
     * IndexSetting 指定的 classpath 下的 json
     */
    private String settings() {
        IndexSetting indexSetting = entityRepositoryDetail.getEntityClass().getAnnotation(IndexSetting.class);
        // Null is returned both when the annotation is absent and when settingName is blank.
        if (Objects.isNull(indexSetting) || StringUtils.isBlank(indexSetting.settingName())) {
            return null;
        }
        // The resource is resolved with the entity class's class loader and read as UTF-8; a
        // missing file fails as an IOException and becomes GlobalSystemException.
        try (InputStream inputStream = new ClassPathResource(indexSetting.settingName(), entityRepositoryDetail.getEntityClass().getClassLoader()).getInputStream()) {
            return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    private void transferDocuments(TransferType transferType, String sourceIndex, String index) {
        try {
            // REINDEX copies documents server-side in a single request; any other type scrolls the
            // source and re-indexes on the client.
            if (TransferType.REINDEX.equals(transferType)) {
                client().reindex(new ReindexRequest().setSourceIndices(sourceIndex).setDestIndex(index), ThreadLocalDetail.requestOptions());
            } else {
                BulkProcessor bulkProcessor = elasticSearchRestTemplate.getBulkProcessor();
                // Each scroll batch holds up to THRESHOLD_DOC_SIZE hits.
                SearchRequest searchRequest = new SearchRequest(sourceIndex).source(new SearchSourceBuilder().size(THRESHOLD_DOC_SIZE));
                elasticSearchRestTemplate.searchWithScroll(searchRequest, hits -> Arrays.stream(hits).forEach(hit -> {
                    // _routing is copied so each document keeps its routing in the new index; a
                    // null routing leaves the default.
                    DocumentField routing = hit.field("_routing");
                    bulkProcessor.add(new IndexRequest(index).id(hit.getId())
                            .routing(Objects.isNull(routing) ? null : String.valueOf((Object) routing.getValue()))
                            .source(hit.getSourceAsString(), XContentType.JSON));
                }), -1, null);
                // flush sends whatever the processor still buffers, so the last partial batch is
                // not left waiting.
                bulkProcessor.flush();
            }
            // Refresh runs after either copy path so the new index shows the copied documents
            // before the alias moves.
            client().indices().refresh(new RefreshRequest(index), ThreadLocalDetail.requestOptions());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    /**
     * 别名从旧的索引移到新的索引
     */
    private void moveAlias(String sourceIndex, String index) {
        String alias = entityRepositoryDetail.getAlias();
        // A blank alias leaves nothing to move.
        if (StringUtils.isBlank(alias)) {
            return;
        }
        // Both actions go in one aliases request; mustExist(false) keeps the remove from failing
        // when the old index lacks the alias.
        IndicesAliasesRequest request = new IndicesAliasesRequest()
                .addAliasAction(IndicesAliasesRequest.AliasActions.remove().index(sourceIndex).alias(alias).mustExist(false))
                .addAliasAction(IndicesAliasesRequest.AliasActions.add().index(index).alias(alias));
        try {
            client().indices().updateAliases(request, ThreadLocalDetail.requestOptions());
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    private RestHighLevelClient client() {
        return elasticSearchRestTemplate.restHighLevelClient();
    }
}
