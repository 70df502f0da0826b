/*
 * End-to-end index migration. Starting a TransferV1 context creates shelf, crate and tag, runs the
 * shelf hooks, and stores three shelves and three crates. TransferV2 is then started twice. The
 * test expects shelf and crate to move to *_v2 indices with their aliases and data, tag to gain a
 * mapped field, and exactly one transfer record per entity class, so the second start must not
 * repeat the work. The other test round-trips a TransferInfo record that has no version.
 */
package cn.bradevik.test.transfer;

import cn.bradevik.elasticsearch.constant.ElasticSearchConstant;
import cn.bradevik.elasticsearch.transfer.TransferInfo;
import cn.bradevik.test.EsTestSupport;
import cn.bradevik.test.transfer.v1.TransferV1;
import cn.bradevik.test.transfer.v2.TransferV2;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransferStartupTest {

    /**
     * Never closed; it shares the JVM-wide node with the migration contexts.
     */
    private final RestHighLevelClient client = EsTestSupport.client();

    @Test
    void indicesAreCreatedThenUpgradedAndEveryStepIsRecorded() throws Exception {
        try (AnnotationConfigApplicationContext v1 = new AnnotationConfigApplicationContext(TransferV1.class)) {
            // The before hook sees no shelf index and the end hook sees it, which relies on this
            // test creating shelf first in the JVM.
            assertEquals(Arrays.asList("before:false", "end:true"), TransferV1.HOOKS);
            TransferV1.ShelfRepository shelves = v1.getBean(TransferV1.ShelfRepository.class);
            TransferV1.CrateRepository crates = v1.getBean(TransferV1.CrateRepository.class);
            // V1 repositories are JDK proxies, yet toString still gives the interface name
            // followed by "@".
            assertTrue(Proxy.isProxyClass(shelves.getClass()));
            assertTrue(shelves.toString().startsWith(TransferV1.ShelfRepository.class.getName() + "@"));
            // Three documents each, checked again after the upgrade.
            for (int i = 0; i < 3; i++) {
                shelves.insert(new TransferV1.Shelf("s" + i, "shelf " + i));
                crates.insert(new TransferV1.Crate("c" + i, "crate " + i));
            }
        }
        // Two shards, read from transfer/shelf-settings.json via @IndexSetting.
        assertEquals("2", client.indices().getSettings(new GetSettingsRequest().indices("shelf"), RequestOptions.DEFAULT)
                .getSetting("shelf", "index.number_of_shards"));
        assertEquals(Collections.singleton("shelf"), aliasIndices("shelves"));
        // Makes all six inserted documents searchable before V2 starts.
        client.indices().refresh(new RefreshRequest("shelf", "crate"), RequestOptions.DEFAULT);

        // Two starts; the record and count checks below show that the second start changes
        // nothing.
        for (int start = 0; start < 2; start++) {
            try (AnnotationConfigApplicationContext v2 = new AnnotationConfigApplicationContext(TransferV2.class)) {
                TransferV2.ShelfRepository shelves = v2.getBean(TransferV2.ShelfRepository.class);
                // Unlike in V1, this repository is not a JDK proxy, but toString keeps the same
                // form.
                assertFalse(Proxy.isProxyClass(shelves.getClass()));
                assertTrue(shelves.toString().startsWith(TransferV2.ShelfRepository.class.getName() + "@"));
                // Reading s1 through V2 shows the data reached the upgraded index.
                assertEquals("shelf 1", shelves.findById("s1").get().getName());
            }
        }
        assertEquals(Collections.singleton("shelf_v2"), aliasIndices("shelves"));
        assertEquals(Collections.singleton("crate_v2"), aliasIndices("crates"));
        // Three each, so the second start added no duplicates.
        assertEquals(3, client.count(new CountRequest("shelf_v2"), RequestOptions.DEFAULT).getCount());
        assertEquals(3, client.count(new CountRequest("crate_v2"), RequestOptions.DEFAULT).getCount());

        // The V2 mapping has location as geo_point, label with path "name" and name as keyword.
        Map<String, Object> shelfV2 = properties("shelf_v2");
        assertEquals("geo_point", field(shelfV2, "location").get("type"));
        assertEquals("name", field(shelfV2, "label").get("path"));
        assertEquals("keyword", field(shelfV2, "name").get("type"));
        assertEquals("integer", field(properties("tag"), "weight").get("type"));
        // className is a keyword, so the exact term query in records() can match full class names.
        assertEquals("keyword", field(properties(ElasticSearchConstant.TRANSFER_INDEX), "className").get("type"));

        // One record per class: creation for V1 Shelf, creation plus data transfer for V2 Shelf
        // and Crate, and a mapping update for Tag.
        assertEquals(Collections.singletonList(ElasticSearchConstant.DESC_CREATE_INDEX_MAPPING), records(TransferV1.Shelf.class));
        assertEquals(Collections.singletonList(ElasticSearchConstant.DESC_CREATE_INDEX_MAPPING_AND_TRANSFER_DB), records(TransferV2.Shelf.class));
        assertEquals(Collections.singletonList(ElasticSearchConstant.DESC_CREATE_INDEX_MAPPING_AND_TRANSFER_DB), records(TransferV2.Crate.class));
        assertEquals(Collections.singletonList(ElasticSearchConstant.DESC_UPDATE_MAPPING), records(TransferV2.Tag.class));
    }

    @Test
    void aRecordWrittenWithoutAVersionReadsBack() {
        TransferInfo info = new TransferInfo().setClassName("x");
        // Serializes the record under id "r1" and parses it back into an unordered map.
        Map<String, Object> source = XContentHelper.convertToMap(BytesReference.bytes(info.xContentBuilder("r1")), false, XContentType.JSON).v2();
        // A missing version reads back as null, not as a default.
        assertNull(new TransferInfo("r1", source).getVersion());
    }

    private java.util.Set<String> aliasIndices(String alias) throws Exception {
        // The keys are the concrete index names that the alias points to.
        return client.indices().getAlias(new GetAliasesRequest(alias), RequestOptions.DEFAULT).getAliases().keySet();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> properties(String index) throws Exception {
        return (Map<String, Object>) client.indices().getMapping(new GetMappingsRequest().indices(index), RequestOptions.DEFAULT)
                .mappings().get(index).sourceAsMap().get("properties");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> field(Map<String, Object> properties, String name) {
        return (Map<String, Object>) properties.get(name);
    }

    private List<Object> records(Class<?> entity) throws Exception {
        // An exact match on the entity's full class name; each hit's "desc" value is collected.
        // The default search size caps this at 10 hits.
        SearchRequest request = new SearchRequest(ElasticSearchConstant.TRANSFER_INDEX_NAME)
                .source(new SearchSourceBuilder().query(QueryBuilders.termQuery("className", entity.getName())));
        return Arrays.stream(client.search(request, RequestOptions.DEFAULT).getHits().getHits())
                .map(hit -> hit.getSourceAsMap().get("desc")).collect(Collectors.toList());
    }
}
