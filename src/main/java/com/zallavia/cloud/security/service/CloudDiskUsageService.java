package com.zallavia.cloud.security.service;

/**
 * Disk usage of a cloud's storage. Nothing in this code base calls it yet.
 */
public interface CloudDiskUsageService {
}
