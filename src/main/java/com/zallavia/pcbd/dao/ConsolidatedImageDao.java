package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

/**
 * The consolidated (latest) images of a cloud's synced files. The mini cloud service holds it but reads
 * the images through FileRevisionDao, so it needs no operations of its own.
 */
@Repository("consolidatedImageDao")
public class ConsolidatedImageDao extends BaseDao {
}
