/*
 * Manages Elasticsearch ingest pipelines through the client from Template: looking them up by id,
 * creating one only when no pipeline has that id, and deleting one by id. Each request takes its
 * options from ThreadLocalDetail.requestOptions(). An IOException from the client, or a write the
 * cluster did not acknowledge, is rethrown as the unchecked GlobalSystemException.
 */
package cn.bradevik.elasticsearch.template;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.es.PutPipeline;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.ingest.DeletePipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineRequest;
import org.elasticsearch.action.ingest.GetPipelineResponse;
import org.elasticsearch.action.ingest.PutPipelineRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.ingest.PipelineConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public interface TemplateIngestApi extends Template{
     /**
      * Hides Template's logger, so the default methods here log under this interface's name.
      */
     static final Logger log = LoggerFactory.getLogger(TemplateIngestApi.class);
    /**
     * Returns the pipelines the response lists for the given ids.
     */
    default List<PipelineConfiguration> getPipeline(String... id) {
        GetPipelineRequest getPipelineRequest = new GetPipelineRequest(id);
        log.debug("getPipeLine:{}", Arrays.stream(id).toArray());
        try {
            GetPipelineResponse response = restHighLevelClient().ingest().getPipeline(getPipelineRequest, ThreadLocalDetail.requestOptions());
            return response.pipelines();
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

    default void putPipeline(PutPipeline putPipeline) {
        // The lookup runs first so that an existing pipeline with this id is left as it is: when
        // the list is non-empty, nothing is sent and the new source is ignored.
        List<PipelineConfiguration> pipeline = this.getPipeline(putPipeline.getId());
        if (CollectionUtils.isEmpty(pipeline)) {
            // The source string is sent as UTF-8 bytes declared as JSON.
            PutPipelineRequest putPipelineRequest = new PutPipelineRequest(putPipeline.getId(), new BytesArray(putPipeline.source().getBytes(StandardCharsets.UTF_8)), XContentType.JSON);
            log.debug("createPipeline:{}", putPipelineRequest);
            try {
                AcknowledgedResponse acknowledgedResponse = restHighLevelClient().ingest().putPipeline(putPipelineRequest, ThreadLocalDetail.requestOptions());
                // A create the cluster did not acknowledge is treated as a failure, the same as an
                // I/O error.
                if (!acknowledgedResponse.isAcknowledged()) {
                    throw new GlobalSystemException("创建管道失败");
                }
            } catch (IOException e) {
                throw new GlobalSystemException(e);
            }
        }
    }

    /**
     * Deletes without looking the pipeline up first, and raises GlobalSystemException if the
     * delete is not acknowledged.
     */
    default void delPipeline(String id) {
        DeletePipelineRequest deletePipelineRequest = new DeletePipelineRequest(id);
        try {
            AcknowledgedResponse acknowledgedResponse = restHighLevelClient().ingest().deletePipeline(deletePipelineRequest, ThreadLocalDetail.requestOptions());
            if (!acknowledgedResponse.isAcknowledged()) {
                throw new GlobalSystemException("删除管道失败");
            }
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }

}
