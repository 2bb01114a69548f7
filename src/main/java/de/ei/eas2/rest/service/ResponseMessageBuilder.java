/*
 * Assembles a ResponseMessage step by step from a controller's request mappings, the request, the
 * exception and the status. Each of these may be set only once, and build() then matches the
 * request URI against the mappings to find the template and its variables. Prototype scope gives
 * each injection its own builder, since every with-call refuses a second value.
 */
package de.ei.eas2.rest.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This is a one shot builder class.
 */

@Component
@Scope("prototype")
public class ResponseMessageBuilder {
    private static final String OBJECT_MUST_NOT_BE_NULL = "Object must not be null.";
    private static final String MAPPINGS_ALREADY_EXISTS = "Mappings already exists.";
    private static final String REQUEST_ALREADY_ASSIGNED = "Request already assigned.";
    private final Collection<String> mappings = new HashSet<>();
    private final PathMatcher pathMatcher;
    private String contextPath;
    private String path;
    private HttpStatus status;
    private Exception exception;

    @Autowired
    public ResponseMessageBuilder(final PathMatcher pathMatcher) {
        this.pathMatcher = pathMatcher;
    }

    public final ResponseMessageBuilder withControllerClass(final Class<?> controllerClass) {
        Assert.notNull(controllerClass, OBJECT_MUST_NOT_BE_NULL);
        Assert.isTrue(mappings.isEmpty(), MAPPINGS_ALREADY_EXISTS);
        // Only methods declared directly on the class are scanned, and isAnnotationPresent ignores
        // composed annotations such as GetMapping, so only explicit RequestMapping paths are
        // collected. The set drops duplicate patterns.
        mappings.addAll(
            Arrays
                .asList(controllerClass.getDeclaredMethods())
                .stream()
                .filter(m -> m.isAnnotationPresent(RequestMapping.class))
                .map(m -> Arrays.asList(m.getAnnotation(RequestMapping.class).value()))
                .reduce(new ArrayList<>(), (results, items) -> reduce(results, items))
        );
        return this;
    }

    private List<String> reduce(final List<String> results, final List<String> items) {
        results.addAll(items);
        return results;
    }

    public final ResponseMessageBuilder withRequest(final HttpServletRequest request) {
        // Context path and URI are stored together, so assigning a second request is rejected.
        Assert.isNull(contextPath, REQUEST_ALREADY_ASSIGNED);
        Assert.isNull(path, REQUEST_ALREADY_ASSIGNED);
        contextPath = request.getContextPath();
        path = request.getRequestURI();
        return this;
    }

    public final ResponseMessageBuilder withException(final Exception anException) {
        Assert.isNull(exception, "Exception already assigned.");
        exception = anException;
        return this;
    }

    public ResponseMessageBuilder withStatus(final HttpStatus aStatus) {
        Assert.isNull(status, "HttpStatus already assigned.");
        status = aStatus;
        return this;
    }

    public final ResponseMessage build() {
        // All four inputs must be set before building, and the mappings must hold at least one
        // pattern.
        Assert.notEmpty(mappings, "At least one mapping must be aware.");
        Assert.hasText(path, "Path is mandatory.");
        Assert.notNull(exception, "Exception is mandatory.");
        Assert.notNull(status, "HttpStatus is mandatory.");
        Assert.notNull(pathMatcher, "Dependency PathMatcher is missing.");
        String uriTemplate = null;
        try {
            // Each pattern is prefixed with the context path and matched against the full URI.
            // requiredSingleResult expects exactly one pattern to match.
            uriTemplate = DataAccessUtils.requiredSingleResult(
                mappings
                    .stream()
                    .filter(pattern -> pathMatcher.match(pathMatcher.combine(contextPath, pattern), path))
                    .collect(Collectors.toList())
            );
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // Example with an Ant-style matcher: context "/rest" and pattern "/partners/{id}" combine
        // to "/rest/partners/{id}", which matches URI "/rest/partners/7". This gives the template
        // "/partners/{id}" and the variables {id=7}.
        final Map<String, String> uriVariables = pathMatcher.extractUriTemplateVariables(pathMatcher.combine(contextPath, uriTemplate), path);
        return new ResponseMessage(exception, status, path, uriTemplate, uriVariables);
    }
}
