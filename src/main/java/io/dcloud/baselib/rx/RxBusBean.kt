package io.dcloud.baselib.rx

import android.os.Bundle

/**
 * One bus event; the id is one of the codes listed in BusConstants, the extra what the event carries.
 */
class RxBusBean(val id: Int, val extra: Bundle? = null)
