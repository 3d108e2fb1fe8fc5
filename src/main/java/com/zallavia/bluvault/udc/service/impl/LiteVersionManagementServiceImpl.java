/*
 * Looks up the lite version properties for a cloud through the injected DAO and returns a single
 * record. A setter also lets the DAO be supplied by hand.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.LiteVersionManagementService;
import com.zallavia.pcbd.dao.LiteVersionDao;
import com.zallavia.pcbd.domain.LiteVersion;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LiteVersionManagementServiceImpl implements LiteVersionManagementService {
    
    @Autowired
    private LiteVersionDao liteVersionDao;

    @Override
    public LiteVersion getLiteVersionProperties(int cloudId) {
        List<LiteVersion> liteVersionList = liteVersionDao.getProperties(cloudId);
        
        // CollectionUtils.isEmpty treats a null list the same as an empty one, so a cloud with no
        // rows gives null instead of an exception.
        if(CollectionUtils.isEmpty(liteVersionList)){
            return null;
        }
        
        // Only the first row is returned, and any further rows for the same cloud are ignored.
        return liteVersionList.get(0);
    }

    /**
     * @return the liteVersionDao
     */
    public LiteVersionDao getLiteVersionDao() {
        return liteVersionDao;
    }

    /**
     * @param liteVersionDao the liteVersionDao to set
     */
    public void setLiteVersionDao(LiteVersionDao liteVersionDao) {
        this.liteVersionDao = liteVersionDao;
    }

}
