/*
 * Declares storing an online record and updating a stored one.
 */
package com.valtaren.data.service;

import com.valtaren.data.po.Online;

public interface OnlineService {
	Online saveOnline(Online online);
	Online updateOnline(Online online);
}
