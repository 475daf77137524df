/*
 * Binds the generic BaseDao contract to Online entities keyed by Long.
 */
package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.Online;

public interface OnlineDao extends BaseDao<Online, Long> {
}
