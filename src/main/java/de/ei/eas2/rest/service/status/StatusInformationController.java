/*
 * Answers GET /status with a fixed plain-text body, so a client can see that the service responds
 * without touching any other state.
 */
package de.ei.eas2.rest.service.status;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StatusInformationController {

  public static final String STATUS_INFO_URI = "/status";

  @RequestMapping(method = RequestMethod.GET, value = STATUS_INFO_URI)
  public String getStatusInformation() {
    return "eAS2";
  }

}
