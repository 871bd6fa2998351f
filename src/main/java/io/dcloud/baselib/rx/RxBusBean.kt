package io.dcloud.baselib.rx

/**
 * One bus event; the id is one of the codes listed in BusContants.
 */
class RxBusBean(val id: Int)
