/*
 * Thin wrapper over a JdbcTemplate that runs queries and updates with either positional ?
 * arguments or a map of named parameters, with no table or account checks.
 */
package com.tellario.dataaccess.mysql;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class IkonJdbcTemplate {

	private JdbcTemplate jdbcTemplate;

	public IkonJdbcTemplate(JdbcTemplate jdbcTemplate, String processAccountid) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	public Map<String, Object> queryForMap(String sql, Object... parameters){
		return jdbcTemplate.queryForMap(sql, parameters);
	}
	
	public List<Map<String, Object>> queryForList(String sql, Object... parameters){
		return jdbcTemplate.queryForList(sql, parameters);
	}
	
	/**
	 * Map entries are copied into a MapSqlParameterSource and bound to :name placeholders through
	 * a NamedParameterJdbcTemplate built on each call; as with the positional form, queryForMap
	 * expects exactly one row.
	 */
	public Map<String, Object> queryForMap(String sql, Map<String, Object> parameters){
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		for(String key : parameters.keySet()) {
			mapSqlParameterSource.addValue(key, parameters.get(key));
		}
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForMap(sql, mapSqlParameterSource);
	}
	
	public List<Map<String, Object>> queryForList(String sql, Map<String, Object> parameters){
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		for(String key : parameters.keySet()) {
			mapSqlParameterSource.addValue(key, parameters.get(key));
		}
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(sql, mapSqlParameterSource);
	}
	
	/**
	 * Returns the number of rows affected, as the driver reports it.
	 */
	public int update(String sql, Object...args) {
		return jdbcTemplate.update(sql, args);
	}

}
