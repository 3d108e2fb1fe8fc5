/*
 * Stores, reads and deletes SIEM credentials through CloudDao, converting the stored domain object
 * into a SIEMCredentialElement when it is read.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.SIEMSettingsService;
import com.zallavia.paracloud.element.SIEMCredentialElement;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.SIEMCredentials;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SIEMSettingsServiceImpl implements SIEMSettingsService {
    private static Logger logger = LogManager.getLogger(SIEMSettingsServiceImpl.class);

    @Autowired
    private CloudDao cloudDao;

    @Override
    public void saveSIEMCredentials(int cloudId, SIEMCredentials siemCredentials) {
        cloudDao.saveSIEMCredentials(cloudId, siemCredentials);
    }

    /**
     * Always returns an element, never null; when nothing is stored, the element is freshly
     * constructed with its default field values.
     */
    @Override
    public SIEMCredentialElement getSIEMCredentials() {
        SIEMCredentials siemCredentials = cloudDao.getSIEMCredentials();
        SIEMCredentialElement siemCredentialElement = new SIEMCredentialElement();
        if (siemCredentials != null) {
            // Properties with matching names are copied first, then the id is set separately in
            // its toString form.
            BeanUtils.copyProperties(siemCredentials, siemCredentialElement);
            siemCredentialElement.setId(siemCredentials.getId().toString());
        }
        
        return siemCredentialElement;
    }

    @Override
    public boolean deleteSIEMCredentialsFromDB(String id) {
        return cloudDao.deleteSIEMCredentialsFromDB(id);
    }
}
