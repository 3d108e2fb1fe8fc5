package com.zallavia.pcbd.domain;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Which scheduled jobs are enabled, by job name.
 */
@Document
public class JobConfig {
	private Map<String,Boolean> job;
	private String serverName;

	public Map<String,Boolean> getJob() {
		return job;
	}
}
