package com.zallavia.cloud.security.service.impl;

import com.zallavia.cloud.security.service.UpgradeService;

import org.springframework.stereotype.Service;

/**
 * The UpgradeService bean; it has no operations yet.
 */
@Service
public class UpgradeServiceImpl implements UpgradeService {
}
