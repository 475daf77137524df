/*
 * Spring repository giving Dialog entities the operations inherited from BaseDaoMysqlImpl, with
 * each public call transactional; it adds no queries of its own.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.DialogDao;
import com.valtaren.data.po.Dialog;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class DialogDaoImpl extends BaseDaoMysqlImpl<Dialog, Long> implements
		DialogDao {

	public DialogDaoImpl() {
		super(Dialog.class);
	}

}
