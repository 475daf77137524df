/*
 * Binds the generic BaseDao contract to Dialog entities keyed by Long.
 */
package com.valtaren.data.dao;

import com.valtaren.data.core.BaseDao;
import com.valtaren.data.po.Dialog;

public interface DialogDao extends BaseDao<Dialog, Long> {
}
