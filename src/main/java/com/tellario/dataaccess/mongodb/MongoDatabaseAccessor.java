/*
 * Spring component that exposes the injected MongoClient for opening a database by name or
 * starting a client session. Its start and stop lifecycle hooks do nothing, so opening and closing
 * the client is left to whoever created it.
 */
package com.tellario.dataaccess.mongodb;

import com.tellario.core.control.Control;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class MongoDatabaseAccessor extends Control {

	private final MongoClient mongoClient;
	
	public MongoDatabase getProcessDatabaseTemplate(String dbName){		
		return mongoClient.getDatabase(dbName);
	}
	
	/**
	 * The caller owns the returned session and must close it.
	 */
	public ClientSession startSession() {
		return mongoClient.startSession();
	}
	
	@Override
	protected void start() throws Exception {
	}

	@Override
	protected void stop() throws Exception {
	}
	
}
