/*
 * Variant of McsJdbcTemplate that runs every statement directly on its own JdbcTemplate, with no
 * parsing, no ownership check and no post action. It overrides each public method of the parent,
 * so the parent's private template, which its no-arg constructor leaves null, is never used.
 * loadData here places no restriction on its caller.
 */
package com.tellario.dataaccess.mcs;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class McsJdbcTemplateLegacy extends McsJdbcTemplate {

	private JdbcTemplate jdbcTemplate;

	/**
	 * Only processAccountId is set among the inherited state; the accessor kind and the Redis
	 * template stay unset because the no-arg parent constructor runs.
	 */
	public McsJdbcTemplateLegacy(JdbcTemplate jdbcTemplate, String processAccountid) {
		this.jdbcTemplate = jdbcTemplate;
		this.processAccountId = processAccountid;
	}

	public Map<String, Object> queryForMap(String sql, Object... parameters) {
		return jdbcTemplate.queryForMap(sql, parameters);
	}

	public List<Map<String, Object>> queryForList(String sql, Object... parameters) {
		return jdbcTemplate.queryForList(sql, parameters);
	}

	public Map<String, Object> queryForMap(String sql, Map<String, Object> parameters) {
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		for (String key : parameters.keySet()) {
			mapSqlParameterSource.addValue(key, parameters.get(key));
		}
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForMap(sql, mapSqlParameterSource);
	}

	public List<Map<String, Object>> queryForList(String sql, Map<String, Object> parameters) {
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		for (String key : parameters.keySet()) {
			mapSqlParameterSource.addValue(key, parameters.get(key));
		}
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(sql, mapSqlParameterSource);
	}

	public void update(String sql) {
		jdbcTemplate.update(sql);
	}
	
	@Override
	public void loadData(String table, String sql) throws Exception {
		jdbcTemplate.update(sql);
	}

}
