/*
 * Spring repository giving Online entities the operations inherited from BaseDaoMysqlImpl, with
 * each public call transactional; it adds no queries of its own.
 */
package com.valtaren.data.dao.impl;

import com.valtaren.data.core.BaseDaoMysqlImpl;
import com.valtaren.data.dao.OnlineDao;
import com.valtaren.data.po.Online;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class OnlineDaoImpl extends BaseDaoMysqlImpl<Online, Long> implements
		OnlineDao {

	public OnlineDaoImpl() {
		super(Online.class);
	}

}
