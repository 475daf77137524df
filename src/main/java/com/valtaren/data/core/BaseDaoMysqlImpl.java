/*
 * Maps one entity class to one table using Spring's JdbcTemplate. init reads the entity's
 * annotated getters once into a column-to-property map. From that map it prepares the row mapper
 * and the insert and update SQL, which all share one column order. Entity methods build SQL from
 * the map. The raw-SQL methods bind caller parameters positionally. Paging wraps any query in a
 * count subquery and appends a LIMIT clause.
 */
package com.valtaren.data.core;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.ReflectionUtils;

/**
 * BaseDao on Spring's JdbcTemplate. The table and its columns come from the javax.persistence
 * annotations on the entity's getters (@Table, @Column, @Id); rows map back to entities by the
 * same column names. Identifiers in the SQL built here are quoted with backticks.
 */
public class BaseDaoMysqlImpl<T, ID extends Serializable> implements BaseDao<T, ID> {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Set by init and never changed afterwards, so one DAO instance serves one entity type.
	 */
	private Class<T> clazz;
	private String table;
	private String pkColumn;
	private PropertyDescriptor pk;
	/** column name (lower case) -> property, the id column included */
	private Map<String, PropertyDescriptor> columns;
	private RowMapper<T> rowMapper;
	/** Column maps as a JDBC 4.0 driver gave them: the driver's LocalDateTime (which Jackson can't write) as a Timestamp. */
	private static final RowMapper<Map<String, Object>> DATETIME_AS_TIMESTAMP = new ColumnMapRowMapper() {
		// Changes only LocalDateTime values, reading the same column again as a Timestamp; every
		// other value passes through as the parent mapper gives it.
		@Override
		protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
			Object value = super.getColumnValue(rs, index);
			return value instanceof LocalDateTime ? rs.getTimestamp(index) : value;
		}
	};
	private String insertSql;
	private String updateSql;

	public BaseDaoMysqlImpl(Class<T> clazz) {
		init(clazz);
	}

	/**
	 * Takes T from the generic superclass, e.g. FromSourceDaoImpl extends BaseDaoMysqlImpl<FromSource, Long>.
	 */
	@SuppressWarnings("unchecked")
	public BaseDaoMysqlImpl() {
		// Walks up the superclass chain until it finds the parameterized type, so a subclass of a
		// subclass also works. The first type argument is taken as T.
		Type type = getClass().getGenericSuperclass();
		while (!(type instanceof ParameterizedType)) {
			type = ((Class<?>) type).getGenericSuperclass();
		}
		init((Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0]);
	}

	private void init(Class<T> clazz) {
		this.clazz = clazz;
		Table t = clazz.getAnnotation(Table.class);
		// Without @Table the simple class name is used as the table name.
		table = t != null ? t.name() : clazz.getSimpleName();
		columns = columnsOf(clazz);
		// When more than one getter carries @Id, the last one in map order wins.
		for (Map.Entry<String, PropertyDescriptor> e : columns.entrySet()) {
			if (e.getValue().getReadMethod().isAnnotationPresent(Id.class)) {
				pkColumn = e.getKey();
				pk = e.getValue();
			}
		}
		rowMapper = mapperOf(clazz, columns);
		// The id column is left out because the database generates it on insert and it forms the
		// WHERE clause of the update.
		List<String> cols = columns.keySet().stream().filter(c -> !c.equals(pkColumn))
				.map(c -> "`" + c + "`").collect(Collectors.toList());
		// For columns id (the @Id), name and user_id this gives: insert into `t` (`name`,
		// `user_id`) values (?, ?).
		insertSql = "insert into `" + table + "` (" + String.join(", ", cols) + ") values ("
				+ String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
		// For the same columns this gives: update `t` set `name` = ?, `user_id` = ? where `id` =
		// ?; values() supplies the set values in this order, and the id is added last.
		updateSql = "update `" + table + "` set " + String.join(" = ?, ", cols) + " = ? where `" + pkColumn + "` = ?";
	}

	private static Map<String, PropertyDescriptor> columnsOf(Class<?> clazz) {
		Map<String, PropertyDescriptor> map = new LinkedHashMap<>();
		for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
			Method getter = pd.getReadMethod();
			// A property needs both getter and setter, because rows are written back through the
			// setter.
			if (getter == null || pd.getWriteMethod() == null) {
				continue;
			}
			Column c = getter.getAnnotation(Column.class);
			if (c != null && !c.name().isEmpty()) {
				// An explicit @Column name is stored lower-cased, so lookups from result sets,
				// also lower-cased, match whatever case the driver reports.
				map.put(c.name().toLowerCase(), pd);
			} else if (c != null || getter.isAnnotationPresent(Id.class)) {
				// A bare @Column, or an @Id alone, maps by property name lower-cased: userId
				// becomes column userid, not user_id.
				map.put(pd.getName().toLowerCase(), pd);
			}
		}
		return map;
	}

	private static <E> RowMapper<E> mapperOf(final Class<E> clazz, final Map<String, PropertyDescriptor> columns) {
		return (rs, rowNum) -> {
			E o = BeanUtils.instantiateClass(clazz);
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Columns without a matching property are skipped, and a null value leaves the
				// property at the default set by its constructor.
				PropertyDescriptor pd = columns.get(JdbcUtils.lookupColumnName(md, i).toLowerCase());
				// Values are read as the property's type, so the JDBC value is converted to the
				// setter's type.
				Object value = pd == null ? null : JdbcUtils.getResultSetValue(rs, i, pd.getPropertyType());
				if (value != null) {
					ReflectionUtils.invokeMethod(pd.getWriteMethod(), o, value);
				}
			}
			return o;
		};
	}

	@SuppressWarnings("unchecked")
	private <E> RowMapper<E> mapperFor(Class<E> c) {
		// The entity's own mapper is built once in init and reused here.
		if (c == clazz) {
			return (RowMapper<E>) rowMapper;
		}
		// Simple types such as String or Long read only the single column of each row.
		if (BeanUtils.isSimpleValueType(c)) {
			return SingleColumnRowMapper.newInstance(c);
		}
		// Other @Table classes get a mapper built afresh on each call; plain beans use
		// BeanPropertyRowMapper, which also matches user_id to userId.
		return c.isAnnotationPresent(Table.class) ? mapperOf(c, columnsOf(c)) : BeanPropertyRowMapper.newInstance(c);
	}

	private static Object[] args(List<?> params) {
		// Null params become an empty array, so queries without placeholders work.
		return params == null ? new Object[0] : params.toArray();
	}

	private static <E> E first(List<E> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/** The values of every column but the id, in the order of insertSql and updateSql. */
	private List<Object> values(T o) {
		List<Object> values = new ArrayList<>();
		for (PropertyDescriptor pd : columns.values()) {
			if (pd != pk) {
				values.add(ReflectionUtils.invokeMethod(pd.getReadMethod(), o));
			}
		}
		return values;
	}

	/** Column conditions from the set properties of o: null, or 0 in a primitive, means unset. */
	private Map<String, Object> example(T o) {
		Map<String, Object> where = new LinkedHashMap<>();
		for (Map.Entry<String, PropertyDescriptor> e : columns.entrySet()) {
			Object v = ReflectionUtils.invokeMethod(e.getValue().getReadMethod(), o);
			boolean zero = v instanceof Number && ((Number) v).doubleValue() == 0;
			if (v != null && !(zero && e.getValue().getPropertyType().isPrimitive())) {
				where.put("`" + e.getKey() + "`", v);
			}
		}
		return where;
	}

	private String select(Map<String, Object> where, List<Object> params) {
		// where 1=1 lets each condition start with and, even when the map is empty, which selects
		// every row.
		StringBuilder sql = new StringBuilder("select * from `").append(table).append("` where 1=1");
		for (Map.Entry<String, Object> e : where.entrySet()) {
			sql.append(" and ").append(e.getKey()).append(" = ?");
			// params is filled in the same order as the placeholders appended here.
			params.add(e.getValue());
		}
		return sql.toString();
	}

	private <E> PageBean<E> page(String sql, List<Object> params, PageBean<E> pageBean, RowMapper<E> mapper) {
		// The total counts all rows that sql matches, before any limit.
		pageBean.setTotal(getCount(sql, params));
		// Works on a copy, so the caller's params list is not extended with the limit values.
		List<Object> args = params == null ? new ArrayList<>() : new ArrayList<>(params);
		// Page numbers start at 1: page 3 with size 20 gives limit 40, 20.
		args.add((pageBean.getPage() - 1) * pageBean.getPageSize());
		args.add(pageBean.getPageSize());
		pageBean.setList(jdbcTemplate.query(sql + " limit ?, ?", mapper, args.toArray()));
		return pageBean;
	}

	private String inIds(String head, List<ID> ids) {
		return head + " from `" + table + "` where `" + pkColumn + "` in ("
				+ String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
	}

	@Override
	public int del(ID id) {
		return jdbcTemplate.update("delete from `" + table + "` where `" + pkColumn + "` = ?", id);
	}

	@Override
	public T get(ID id) {
		// Gives null when no row has this id.
		return searchOne("select * from `" + table + "` where `" + pkColumn + "` = ?", Collections.<Object>singletonList(id));
	}

	@Override
	public List<T> getAll() {
		return search("select * from `" + table + "`", null);
	}

	@Override
	public String getPk() {
		return pkColumn;
	}

	@Override
	public String getTableName() {
		return table;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ID addReturnId(final String sql, List<Object> params) {
		final Object[] args = args(params);
		KeyHolder keys = new GeneratedKeyHolder();
		// The statement is prepared with RETURN_GENERATED_KEYS so that the key holder receives the
		// database-generated id.
		jdbcTemplate.update(con -> {
			PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			new ArgumentPreparedStatementSetter(args).setValues(ps);
			return ps;
		}, keys);
		Number key = keys.getKey();
		if (key == null) {
			return null;
		}
		Class<?> type = pk.getPropertyType();
		// The key becomes an Integer for an int or Integer id property and a Long otherwise, so
		// the cast to ID matches the entity's type.
		Number id = type == Integer.class || type == int.class ? (Number) key.intValue() : (Number) key.longValue();
		return (ID) id;
	}

	@Override
	public T save(T o) {
		// After the insert the generated id is written into o, which the caller receives back.
		ReflectionUtils.invokeMethod(pk.getWriteMethod(), o, addReturnId(insertSql, values(o)));
		return o;
	}

	@Override
	public List<T> search(T o) {
		return search(example(o));
	}

	/**
	 * Keys are column names used verbatim, values are bound as parameters, joined with AND.
	 */
	public List<T> search(Map<String, Object> where) {
		List<Object> params = new ArrayList<>();
		return search(select(where, params), params);
	}

	@Override
	public T searchOne(T o) {
		// Gives the first match or null, and does not reject several matches.
		return first(search(o));
	}

	@Override
	public PageBean<T> search(T po, PageBean<T> pageBean) {
		List<Object> params = new ArrayList<>();
		return search(select(example(po), params), params, pageBean);
	}

	@Override
	public List<T> search(String sql, List<Object> params) {
		return jdbcTemplate.query(sql, rowMapper, args(params));
	}

	@Override
	public List<Map<String, Object>> searchForMap(String sql, List<Object> params) {
		return jdbcTemplate.query(sql, DATETIME_AS_TIMESTAMP, args(params));
	}

	@Override
	public PageBean<Map<String, Object>> searchForMap(String sql, List<Object> params,
			PageBean<Map<String, Object>> pageBean) {
		return page(sql, params, pageBean, DATETIME_AS_TIMESTAMP);
	}

	@Override
	public T searchOne(String sql, List<Object> params) {
		return first(search(sql, params));
	}

	@Override
	public <E> List<E> search(String sql, List<Object> params, Class<E> clazz) {
		return jdbcTemplate.query(sql, mapperFor(clazz), args(params));
	}

	@Override
	public PageBean<T> search(String sql, List<Object> params, PageBean<T> pageBean) {
		return page(sql, params, pageBean, rowMapper);
	}

	@Override
	public <E> PageBean<E> search(String sql, List<Object> params, PageBean<E> pageBean, Class<E> clazz) {
		return page(sql, params, pageBean, mapperFor(clazz));
	}

	@Override
	public T update(T o) {
		List<Object> params = values(o);
		params.add(ReflectionUtils.invokeMethod(pk.getReadMethod(), o));
		jdbcTemplate.update(updateSql, params.toArray());
		return o;
	}

	@Override
	public int[] batchSave(List<T> list) {
		List<List<Object>> rows = new ArrayList<>();
		for (T o : list) {
			rows.add(values(o));
		}
		return batchAdd(insertSql, rows);
	}

	/**
	 * Counts the rows that sql yields.
	 */
	@Override
	public int getCount(String sql, List<Object> params) {
		// Wrapping sql as a subquery counts rows of any select, including grouped ones; the alias
		// t is needed because a derived table must have a name.
		return getInt("select count(1) from (" + sql + ") t", params);
	}

	@Override
	public int delByIds(List<ID> ids) {
		// An empty list returns 0 without a query, since "in ()" is not valid SQL.
		return ids.isEmpty() ? 0 : update(inIds("delete", ids), new ArrayList<Object>(ids));
	}

	@Override
	public List<T> getByIds(List<ID> ids) {
		// An empty list gives an empty result without running a query.
		return ids.isEmpty() ? new ArrayList<T>() : search(inIds("select *", ids), new ArrayList<Object>(ids));
	}

	@Override
	public int[] batchAdd(String sql, List<List<Object>> paramsList) {
		List<Object[]> batch = new ArrayList<>();
		for (List<Object> params : paramsList) {
			batch.add(args(params));
		}
		return jdbcTemplate.batchUpdate(sql, batch);
	}

	@Override
	public int del(String sql, List<Object> params) {
		return jdbcTemplate.update(sql, args(params));
	}

	@Override
	public int update(String sql, List<Object> params) {
		return jdbcTemplate.update(sql, args(params));
	}

	@Override
	public long getLong(String sql, List<Object> params) {
		Long v = jdbcTemplate.queryForObject(sql, Long.class, args(params));
		// A null result, such as a SUM over no rows, is returned as 0; getInt below does the same.
		return v == null ? 0 : v;
	}

	@Override
	public int getInt(String sql, List<Object> params) {
		Integer v = jdbcTemplate.queryForObject(sql, Integer.class, args(params));
		return v == null ? 0 : v;
	}
}
