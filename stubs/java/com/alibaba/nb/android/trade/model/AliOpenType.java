/* Stand-in for the Taobao trade SDK: how a page opens. */
package com.alibaba.nb.android.trade.model;

public enum AliOpenType {
    H5
}
