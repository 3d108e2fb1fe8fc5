/*
 * Issues a fresh session token for a cloud once both its license and the caller's existing device
 * token pass validation. The cloud is looked up by the path name and checked with the inherited
 * checkLicense. The device is then checked with the request's "token" header. On success a new
 * token is cached against "userName:cloudName" in a cache scoped to the cloud id, and returned
 * with the cloud name and request metadata. Each exception type is turned into its own HTTP status
 * and numeric error payload.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.cloud.security.service.DeviceAndUserSecurityService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.cloud.security.to.DeviceStatusTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.paracloud.constant.CloudConfigRegistry;
import com.zallavia.paracloud.util.CacheHelper;
import com.zallavia.paracloud.util.TokenGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SessionController extends BaseController
{

    private static Logger logger = LogManager.getLogger(SessionController.class);

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private DeviceAndUserSecurityService deviceAndUserSecurityService;

    @Autowired
    CloudConfigRegistry registry;

    private static final String CLOUD_NAME = "cloudName";

    private static final String VERSION_NUMBER = "versionNumber";

    private static final String TOKEN = "token";

    @RequestMapping(value = "versions/{versionNumber}/clouds/{cloudName}/sessions", method = RequestMethod.GET)
    public @ResponseBody Object generateAuthenticationToken(@PathVariable("versionNumber") String versionNumber,
            @PathVariable(CLOUD_NAME) String pathCloudName,HttpServletRequest request, HttpServletResponse response)
    {
        logger.debug("calling generate Authentication token ...");
        // Starts as the path value but is replaced with the license record's cloud name, so the
        // cache entry and the response carry the stored name rather than whatever the caller
        // typed.
        String cloudName=pathCloudName;
        try
        {
            // The existing token the caller already holds; getHeader yields null when the header
            // is absent, and that value goes unchanged to validateDevice.
            String token = request.getHeader("token");
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            // On failure the status that checkLicense left on the response is logged, and the body
            // is the license status rather than a token.
            if (!checkLicense(cl, response)) {
                logger.debug("Cloud License : "+response.getStatus());
                return toJSON(cl.getCloudLicenseStatus());
            }
            int cloudId = cl.getCloud().getCloudId();
            cloudName = cl.getCloud().getCloudName();
            DeviceStatusTo deviceStatus = deviceAndUserSecurityService.validateDevice(cloudId,cloudName,token,cl.getCloud());
            // Second checkLicense overload, applied to the device validation status instead of the
            // license object.
            if(!checkLicense(deviceStatus.getStatus(), response)){
                logger.debug("Device session expired : "+response.getStatus());
                return toJSON(cl.getCloudLicenseStatus());
            }
            
            String newtoken = TokenGenerator.generateToken();
            // The cache is built per request from the cloud id and the config registry, so tokens
            // are kept apart by cloud.
            CacheHelper cacheHelper = new CacheHelper(cloudId,registry);
            // The cached value joins user and cloud with a colon, e.g. user "u1" on cloud "c1"
            // stores "u1:c1" under the new token; 45 is passed through as given.
            cacheHelper.addValueToCache(newtoken, deviceStatus.getUserName()+":"+cloudName, 45);
            Map<String, String> responseMap = new HashMap<String, String>();
            responseMap.put(TOKEN, newtoken);
            responseMap.put(CLOUD_NAME, cloudName);
            response.setStatus(200);
            Map<String, String[]> paramMap = request.getParameterMap();
            return toJSON(200, getMetadataElement(cloudId, 1, 1L,request.getRequestURI(), paramMap), responseMap);
        }
        catch (DataIntegrityViolationException e)
        {
            response.setStatus(403);
            logger.trace(" DataIntegrityViolationException  :" + e);
            logger.error(" DataIntegrityViolationException  :" + e.getMessage());
            return toJSON(1209);
        }
        catch (DataAccessException e)
        {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            logger.trace(" DataAccessException  :" + e);
            logger.error(" DataAccessException  :" + e.getMessage());
            return toJSON(1209);
        }
        catch (BaseException e)
        {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            logger.trace(" BaseException  :" + e);
            logger.error(" BaseException  :" + e.getMessage());
            return toJSON(1210);
        }
        catch (Exception e)
        {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace(" Exception  :" + e);
            logger.error(" Exception  :" + e.getMessage());
            return toJSON(1203);
        }
        
    }

}
