package com.zallavia.cloud.security.service;

/**
 * Network settings of a cloud. Nothing in this code base calls it yet.
 */
public interface NetworkManagementService {
}
