/*
 * Runs SQL on behalf of one process account, after checking that the tables a statement touches
 * belong to that account. Each query or update method parses the statement through verifyMcsQuery,
 * passes the resulting post action to executePostAction, and only then runs the SQL on the wrapped
 * JdbcTemplate. CREATE TABLE yields a register action, DROP yields an unregister action, and any
 * other statement yields null. loadData skips parsing, checks only the named table, and runs only
 * when its direct caller is one specific writer class.
 */
package com.tellario.dataaccess.mcs;

import com.tellario.core.IkonApplication;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.SaasBasedDataAccessor;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.commons.logging.Log;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class McsJdbcTemplate extends SaasBasedDataAccessor {

	private static Log log = IkonApplication.getInstance().getLog();

	private JdbcTemplate jdbcTemplate;

	/**
	 * Leaves jdbcTemplate null and the superclass state unset; McsJdbcTemplateLegacy relies on
	 * this constructor and keeps its own template.
	 */
	public McsJdbcTemplate() {
		
	}
	
	public McsJdbcTemplate(JdbcTemplate jdbcTemplate, String processAccountId, StringRedisTemplate rootStringRedisTemplate) {
		// The accessor kind passed up is always "mcs"; the account id and Redis template are
		// handed to the superclass, whose inherited check methods this class calls.
		super("mcs", processAccountId, rootStringRedisTemplate);
		this.jdbcTemplate = jdbcTemplate;
	}

	public Map<String, Object> queryForMap(String sql, Object... parameters) throws Exception {
		// A statement that cannot be parsed throws here and never reaches the database.
		PostAction mcsQueryPostAction = verifyMcsQuery(sql);
		executePostAction(mcsQueryPostAction);
		return jdbcTemplate.queryForMap(sql, parameters);
	}

	public List<Map<String, Object>> queryForList(String sql, Object... parameters) throws Exception {
		PostAction mcsQueryPostAction = verifyMcsQuery(sql);
		executePostAction(mcsQueryPostAction);
		return jdbcTemplate.queryForList(sql, parameters);
	}

	public Map<String, Object> queryForMap(String sql, Map<String, Object> parameters) throws Exception {
		PostAction mcsQueryPostAction = verifyMcsQuery(sql);
		executePostAction(mcsQueryPostAction);
		// Map entries are copied one by one so that :name placeholders can be bound; a null map
		// throws at keySet.
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		for (String key : parameters.keySet()) {
			mapSqlParameterSource.addValue(key, parameters.get(key));
		}
		// A new NamedParameterJdbcTemplate wraps the same JdbcTemplate on each call.
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForMap(sql, mapSqlParameterSource);
	}

	public List<Map<String, Object>> queryForList(String sql, Map<String, Object> parameters) throws Exception {
		PostAction mcsQueryPostAction = verifyMcsQuery(sql);
		executePostAction(mcsQueryPostAction);
		MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
		for (String key : parameters.keySet()) {
			mapSqlParameterSource.addValue(key, parameters.get(key));
		}
		return new NamedParameterJdbcTemplate(jdbcTemplate).queryForList(sql, mapSqlParameterSource);
	}

	/**
	 * Takes no bind parameters, so all values must already be in the SQL text, and the affected
	 * row count is discarded.
	 */
	public void update(String sql) throws Exception {
		PostAction mcsQueryPostAction = verifyMcsQuery(sql);
		executePostAction(mcsQueryPostAction);
		jdbcTemplate.update(sql);
	}
	
	public void loadData(String table, String sql) throws Exception {
		try {
			// Throwing and catching captures the current stack: element 0 is loadData itself and
			// element 1 is its direct caller, whose class name decides whether the load runs.
			throw new RuntimeException();
		}
		catch (Exception e) {
			// only the chunked writer may call this method directly
			if (e.getStackTrace()[1].getClassName().equals("com.tellario.platform.server.mcs.ChunkedMcsWriter")) {
				// Only the target table is checked, not the tables inside sql, because the
				// statement is not parsed; upper-casing matches how verifyMcsQuery normalises
				// names.
				checkIfTableExistsInSelfAccount(table.toUpperCase());
				jdbcTemplate.update(sql);
			}
			else {
				// Any other direct caller is rejected, including a wrapper method placed between
				// the writer and loadData, because the wrapper would then sit at element 1.
				throw new RuntimeException("Operation not allowed");
			}
		}
	}
	
	/**
	 * Checks table ownership for the query and returns the post action
	 * for CREATE TABLE and DROP statements, otherwise null.
	 */
	private PostAction verifyMcsQuery(String query) throws Exception {
		PostAction postAction;
		Statement statement;
		List<String> tableNames;
		try {
			statement = new CCJSqlParserManager().parse(new StringReader(query));
			
			// The finder returns every table referenced, including the table being created or
			// dropped.
			tableNames = new TablesNamesFinder().getTables(statement).stream().toList();
		}
		catch (Throwable throwable) {
			// Catching Throwable also wraps parser Errors, and the full query text goes into both
			// the log and the exception message.
			log.debug(CommonUtils.strcat("Error in parsing query ", query));
			throw new Exception(CommonUtils.strcat("Error in parsing query ", query), throwable);
		}

		// in case of CREATE TABLE statement
		if (statement instanceof CreateTable) {
			// The created table must not belong to another account. It is then registered for this
			// one. Every table it is filled from must belong to this account.
			String table = ((CreateTable) statement).getTable().getFullyQualifiedName().toUpperCase();
			checkIfTableExistsInOtherAccount(table);
			for (String sourceTable : tableNames) {
				// Example: for CREATE TABLE T2 AS SELECT * FROM T1, T2 is skipped here, T1 must
				// belong to this account, and T2 is registered.
				if (!sourceTable.toUpperCase().equals(table)) {
					checkIfTableExistsInSelfAccount(sourceTable.toUpperCase());
				}
			}
			postAction = new PostAction(table, "register");
		}
		// in case of DROP TABLE statement
		else if (statement instanceof Drop) {
			// Only the first table name found is checked and carried into the unregister action.
			checkIfTableExistsInSelfAccount(tableNames.get(0).toUpperCase());
			postAction = new PostAction(tableNames.get(0).toUpperCase(), "unregister");
		}
		// in case of other query types
		else{
			// Covers SELECT, INSERT, UPDATE, DELETE and other statements; a statement that names
			// no table passes with no check.
			for(String table  :  tableNames){
				checkIfTableExistsInSelfAccount(table.toUpperCase());
			}
			postAction = null;
		}
		return postAction;
	}

}
