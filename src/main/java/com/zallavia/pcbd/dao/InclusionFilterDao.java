package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

/**
 * The inclusion filters of backup. The event hub service holds it but takes the filters from the
 * backup policy, so it needs no operations of its own.
 */
@Repository("inclusionFilterDao")
public class InclusionFilterDao extends BaseDao {
}
