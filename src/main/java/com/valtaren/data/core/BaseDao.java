/*
 * Generic data-access contract for an entity type T keyed by a serializable ID. One group of
 * methods works on T values and ids: get, save, update, searches with a T, and deletes by one id
 * or a list of ids. The other group takes an SQL string with a List<Object> of parameters and
 * returns entities, column maps, counts, numbers or an ID. The paged forms take a PageBean and
 * return a PageBean.
 */
package com.valtaren.data.core;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.valtaren.data.core.PageBean;

public interface BaseDao<T, ID extends Serializable> {

	int del(ID id);

	T get(ID id);

	List<T> getAll();

	String getPk();

	String getTableName();

	ID addReturnId(String sql, List<Object> params);

	T save(T o);
	
	List<T> search(T o);
	
	T searchOne(T o);
	
	PageBean<T> search(final T po, PageBean<T> pageBean);
	
	List<T> search(final String sql, final List<Object> params);

	List<Map<String, Object>> searchForMap(String sql, final List<Object> params);
	
	PageBean<Map<String,Object>> searchForMap(String sql, final List<Object> params, PageBean<Map<String, Object>> pageBean);
	
	T searchOne(String sql, List<Object> params);

	<E> List<E> search(final String sql, final List<Object> params, Class<E> clazz);

	
	PageBean<T> search(final String sql, final List<Object> params,
			PageBean<T> pageBean);
	
	<E> PageBean<E> search(final String sql, final List<Object> params,
			PageBean<E> pageBean, Class<E> clazz);

	T update(T o);
	
	int[] batchSave(List<T> list);

	int getCount(String sql, List<Object> params);
	
	int delByIds(List<ID> ids);
	
	List<T> getByIds(List<ID> ids);

	int[] batchAdd(String sql, final List<List<Object>> paramsList);

	int del(String sql, List<Object> params);
	
	int update(String sql, List<Object> params);
	
	long getLong(String sql, List<Object> params);
	
	int getInt(String sql, List<Object> params);
}
