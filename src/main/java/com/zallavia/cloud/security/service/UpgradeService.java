package com.zallavia.cloud.security.service;

/**
 * Client upgrades of a cloud. Nothing in this code base calls it yet.
 */
public interface UpgradeService {
}
