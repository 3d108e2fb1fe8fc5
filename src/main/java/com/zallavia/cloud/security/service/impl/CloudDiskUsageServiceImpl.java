package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.CloudDiskUsageService;

import org.springframework.stereotype.Service;

/**
 * The CloudDiskUsageService bean; it has no operations yet.
 */
@Service
public class CloudDiskUsageServiceImpl implements CloudDiskUsageService {
}
