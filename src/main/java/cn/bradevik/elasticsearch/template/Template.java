/*
 * Declares the high-level REST client and bulk processor that the template interfaces' default
 * methods run their Elasticsearch calls through.
 */
package cn.bradevik.elasticsearch.template;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

interface Template {
    static final Logger log = LoggerFactory.getLogger(Template.class);

    RestHighLevelClient restHighLevelClient();

    BulkProcessor getBulkProcessor();
}
