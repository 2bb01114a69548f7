/*
 * Serves GET /v2/interfaces as a JSON list from InterfaceService's cached interfaces, optionally
 * filtered by the active flag in the search request.
 */
package de.ei.eas2.rest.service.v2.interfaces;

import de.ei.eas2.api.v2.interfaces.InterfaceGetResponse;
import de.ei.eas2.api.v2.interfaces.InterfaceSearchRequest;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(InterfacesControllerV2.REST_V2_INTERFACES)
public class InterfacesControllerV2 {

  public static final String REST_V2_INTERFACES = "/v2/interfaces";

  private final InterfaceService service;

  public InterfacesControllerV2(
      @Nonnull final InterfaceService service
  ) {
    this.service = service;
  }

  @GetMapping(produces = "application/json")
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public List<InterfaceGetResponse> getInterfaces(
      @Nonnull final InterfaceSearchRequest searchRequest
  ) {
    // With no active value every interface is returned; with active=true only entries whose flag
    // is true come back, such as just primary when no secondary root is set. Objects.equals
    // compares without unboxing, and toList gives an unmodifiable list.
    return service.getInterfaces().stream()
        .filter(i -> {
          if (Objects.isNull(searchRequest.getActive())) {
            return true;
          } else {
            return Objects.equals(i.getActive(), searchRequest.getActive());
          }
        })
        .toList();
  }

}
