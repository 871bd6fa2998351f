package com.elmevex.royalq.module

/**
 *  Algo 订单请求
 * @property instrument_id String
 * @property order_type String
 * @property algo_ids List<String>
 * @constructor
 */
data class AlgoRequest(val instrument_id: String, val order_type: String, val algo_ids: List<String>)
