package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

/**
 * The folders excluded from backup. The device service holds it but takes the excluded folders from
 * the backup policy and UserDefinedFoldersDao, so it needs no operations of its own.
 */
@Repository("userExcludedFoldersDao")
public class ExcludedFoldersDao extends BaseDao {
}
