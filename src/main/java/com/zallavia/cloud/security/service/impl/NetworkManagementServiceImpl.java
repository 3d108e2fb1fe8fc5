package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.NetworkManagementService;

import org.springframework.stereotype.Service;

/**
 * The NetworkManagementService bean; it has no operations yet.
 */
@Service
public class NetworkManagementServiceImpl implements NetworkManagementService {
}
