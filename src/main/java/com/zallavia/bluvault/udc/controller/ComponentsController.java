/*
 * Serves HTTP endpoints that read, update and insert component settings for a cloud named in the
 * path. Each handler first validates the license for cloudName through LicenseService and stops
 * when checkLicense rejects it. It then passes the cloud id taken from that license, not from the
 * path, to ComponentSettingService. Results are reported through status codes: 200 on success, 404
 * for missing data or a rejected request, and 500 when a BaseException is thrown.
 */
package com.zallavia.bluvault.udc.controller;

import com.zallavia.bluvault.udc.service.ComponentSettingService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.pcbd.domain.ComponentsElement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ComponentsController extends BaseController {

  /**
   * All three handlers share this static logger for their debug and error traces.
   */
  private static Logger logger = LoggerFactory.getLogger(ComponentsController.class);

  @Autowired
  private LicenseService licenseService;

  @Autowired
  private ComponentSettingService componentSettingService;

  /**
   * Reads one component set; the lookup below uses only componentName and the licensed cloud's id,
   * so componentID and versionNumber do not change the result.
   */
  @RequestMapping(
      value = "/versions/{versionNumber}/clouds/{cloudName}/components/{componentName}/compoenentIDs/{componentID}",
      method = RequestMethod.GET)
  public ModelAndView getCloudProperties(@PathVariable("versionNumber") String versionNumber,
      @PathVariable("cloudName") String cloudName,
      @PathVariable("componentName") String componentName,
      @PathVariable("componentID") String componentID, HttpServletRequest request,
      HttpServletResponse response) {
    logger.debug("calling componentProperty/get...");

    ModelAndView modelAndView = new ModelAndView();
    // The named view renders the model; when nothing is added, as in the error path, it renders an
    // empty model.
    modelAndView.setViewName("jsonview");
    try {

      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      // A null ModelAndView tells Spring no view should be rendered, so the response keeps
      // whatever status checkLicense set.
      if (!checkLicense(cl, response)) return null;
            
      ComponentsElement compoenents = componentSettingService.getComponents(componentName, cl.getCloud().getCloudId());
      if(compoenents == null){
        response.setStatus(404);
        return null;
      }
      response.setStatus(200);
      // Added without a name, so Spring stores it under a name generated from its class.
      modelAndView.addObject(compoenents);

    } catch (BaseException e) {
      response.setStatus(500);
      logger.error("Error loading properties files ...." + e);
      logger.debug("Error properties ...." + e.getMessage());
    }
    logger.debug("end of calling load properties details ...");
    return modelAndView;
  }

  /**
   * Updates an existing component set; the path and body must name the same component before the
   * service is called.
   */
  @RequestMapping(
      value = "/versions/{versionNumber}/clouds/{cloudName}/components/{componentName}/compoenentIDs/{componentID}",
      method = RequestMethod.POST)
  public void updateCloudProperties(@PathVariable("versionNumber") String versionNumber,
      @PathVariable("cloudName") String cloudName,
      @PathVariable("componentName") String componentName,
      @PathVariable("componentID") String componentID,
      @RequestBody ComponentsElement components,HttpServletRequest request, HttpServletResponse response) {
    logger.debug("calling componentProperty/post...");

    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        // Overrides any status checkLicense may have set with 404.
        response.setStatus(404);
        return;
      }
  
      // For example, path componentID "7" with body componentId "8" returns 404 without touching
      // storage; equals also fails when the body field is null.
      if(!componentID.equals(components.getComponentId()) || !componentName.equals(components.getComponentName())){
        logger.debug("cloud name or cloudID is not match........");
        response.setStatus(404);
        return;
      }
            
      // The service's boolean result decides the status: false maps to 404, not to an error.
      if (componentSettingService.updateComponents(components, cl.getCloud().getCloudId())) {
        logger.debug("properties are save successfully...........");
        response.setStatus(200);
        return;
      }
      else {
        logger.debug("cloud name or cloudID is alredy present........");
        response.setStatus(404);
        logger.debug("end of calling save properties details ...");
        return;
      }
    } catch (BaseException e) {
      response.setStatus(500);
      logger.error("Error loading properties files ..." + e);
      logger.debug("Error properties ..." + e.getMessage());
      return;
    }
  }

  /**
   * Inserts a new component set under the licensed cloud; only cloudName comes from the path, so
   * the body is passed on without any identity check.
   */
  @RequestMapping(value = "/versions/{versionNumber}/clouds/{cloudName}/components", method = RequestMethod.PUT)
  public void saveCloudProperties(@PathVariable("versionNumber") String versionNumber,
      @PathVariable("cloudName") String cloudName, @RequestBody ComponentsElement components,
      HttpServletRequest request, HttpServletResponse response) {
    logger.debug("calling components/put...");

    try {
      CloudLicenseTo cl = licenseService.validateLicense(cloudName);
      if (!checkLicense(cl, response)) {
        response.setStatus(404);
        return;
      }
            
      // A false result from the service is answered with 404.
      if (componentSettingService.insertComponents(components, cl.getCloud().getCloudId())) {
        logger.debug("properties are inserted successfully...........");
        response.setStatus(200);
        return;
      }
      else {
        logger.debug("cloud name or cloudID not found........");
        response.setStatus(404);
        logger.debug("end of calling insert properties details ...");
        return;
      }
    } catch (BaseException e) {
      response.setStatus(500);
      logger.error("Error loading properties files ..." + e);
      logger.debug("Error properties ..." + e.getMessage());
      return;
    }

  }

}
