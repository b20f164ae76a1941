/* Stand-in for the Taobao trade SDK: the paid and unpaid orders of a trade. */
package com.alibaba.nb.android.trade.model;

import java.util.List;

public class AliPayResult {
    public List<String> paySuccessOrders;
    public List<String> payFailedOrders;
}
