/*
 * Repository for TransferInfo, with every operation inherited from ElasticSearchRepository.
 */
package cn.bradevik.elasticsearch.transfer;

import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

public interface TransferInfoRepository extends ElasticSearchRepository<TransferInfo> {
}
