/*
 * Builds the error ResponseEntity for a ResponseMessage, letting a registered converter rewrite
 * the message text for a given exception class and path template. Registration and lookup both key
 * on a UUID built from the class hash and the template hash. A key therefore matches only the
 * exact exception class, not a subclass, and the exact template string. Without a converter, the
 * message's default text is used.
 */
package de.ei.eas2.rest.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.convert.converter.Converter;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;

public class ResponseEntityConverterFactory implements Converter<ResponseMessage, ResponseEntity<?>> {
    private final Map<UUID, Converter<ResponseMessage, String>> converters = new HashMap<>();

    @Override
    public ResponseEntity<?> convert(final ResponseMessage responseMessage) {
        final String m =
            converters.containsKey(responseMessage.identifier())
                ? converters.get(responseMessage.identifier()).convert(responseMessage)
                : responseMessage.message();
        return responseMessage.responseEntity(m);
    }

    public final void register(final Class<? extends Exception> exceptionTarget, final String pathTemplate, final Converter<ResponseMessage, String> converter) {
        Assert.notNull(exceptionTarget, "ExceptionTarget is mandatory.");
        Assert.notNull(pathTemplate, "PathTemplate is mandatory.");
        Assert.notNull(converter, "Converter is mandatory.");
        // Registering the same class and template again replaces the earlier converter.
        converters.put(new UUID(exceptionTarget.hashCode(), pathTemplate.hashCode()), converter);
    }

    public final void register(final Class<? extends Exception> target, final String[] pathTemplates, final Converter<ResponseMessage, String> converter) {
        Arrays.asList(pathTemplates).forEach(pathTemplate -> register(target, pathTemplate, converter));
    }
}
