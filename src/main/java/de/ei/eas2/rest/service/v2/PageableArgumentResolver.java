/*
 * Builds a Pageable from a request's page, size and sort query parameters for any handler
 * parameter declared with exactly that type. Spring calls supportsParameter, then resolveArgument,
 * which unwraps the servlet request and passes it to the public overload; that overload can also
 * be called directly. Missing or malformed values fall back to defaults instead of failing the
 * request.
 */
package de.ei.eas2.rest.service.v2;

import de.ei.eas2.api.v2.rest.Order;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.api.v2.rest.Sort;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * This class is used to resolve requests with Pageable arguments
 */
public class PageableArgumentResolver implements HandlerMethodArgumentResolver {

  /**
   * These defaults, page 0 and size 10, apply when a parameter is absent or is not an integer.
   */
  private static final int DEFAULT_PAGE = 0;
  private static final int DEFAULT_SIZE = 10;


  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    // The match is on the exact type, so a subclass of Pageable is not resolved here.
    return Pageable.class.equals(parameter.getParameterType());
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
    // The cast assumes the request runs in a servlet container.
    HttpServletRequest request = (HttpServletRequest) webRequest.getNativeRequest();

    return resolveArgument(request);
  }

  public Pageable resolveArgument(HttpServletRequest request) {
    int page = parsePage(request.getParameter("page"));
    int size = parseSize(request.getParameter("size"));
    Sort sort = parseSort(request.getParameterValues("sort"));

    return new Pageable(page, size, sort);
  }

  private int parsePage(String pageParam) {
    try {
      // A value outside int range, such as 99999999999, also throws NumberFormatException and so
      // yields the default.
      return pageParam != null ? Integer.parseInt(pageParam) : DEFAULT_PAGE;
    } catch (NumberFormatException e) {
      return DEFAULT_PAGE;
    }
  }

  private int parseSize(String sizeParam) {
    try {
      return sizeParam != null ? Integer.parseInt(sizeParam) : DEFAULT_SIZE;
    } catch (NumberFormatException e) {
      return DEFAULT_SIZE;
    }
  }

  private Sort parseSort(String[] sortParams) {
    if (sortParams == null || sortParams.length == 0) {
      // This returns an empty order list rather than null, so the Pageable always carries a Sort.
      return new Sort(new ArrayList<>());
    }

    List<Order> orders = new ArrayList<>();

    for (String sortParam : sortParams) {
      Order order = createOrderFromString(sortParam);
      if (order != null) {
        orders.add(order);
      }
    }

    return new Sort(orders);
  }

  private Order createOrderFromString(String sortOrder) {
    // Each sort value must be property,direction. "name,desc" gives DESC on name and "name,up"
    // gives ASC, while "name" or "a,b,c" is dropped. "name," is dropped too, because split
    // discards the trailing empty string.
    String[] parts = sortOrder.split(",");
    if (parts.length != 2) {
      return null;
    }

    String property = parts[0];
    de.ei.eas2.api.v2.rest.Order.Direction direction =
        "desc".equalsIgnoreCase(parts[1]) ? de.ei.eas2.api.v2.rest.Order.Direction.DESC
            : de.ei.eas2.api.v2.rest.Order.Direction.ASC;

    return new Order(direction, property);
  }
}
