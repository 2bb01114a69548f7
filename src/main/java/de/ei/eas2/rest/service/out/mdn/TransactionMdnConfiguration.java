/*
 * Supplies the Spring beans for the MDN endpoint: a response converter factory carrying the MDN
 * qualifier that the controller asks for, and a plain TransactionMdnDocument instance.
 */
package de.ei.eas2.rest.service.out.mdn;

import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;

import javax.validation.ConstraintViolationException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.ResourceAccessException;

@Configuration
public class TransactionMdnConfiguration {
    /**
     * Template filled by String.format with the message of the given object; a message of "x"
     * yields "Constraint violation(s): x".
     */
    static final String CONSTRAINT_VIOLATIONS_MESSAGE = "Constraint violation(s): %s";
    static final String FILE_HANDLING_ERROR_MESSAGE = "Error during filehandling: %s";

    @Bean
    @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.MDN)
    ResponseEntityConverterFactory responseEntityConverterMdn() {
        ResponseEntityConverterFactory responseEntityConverterFactory = new ResponseEntityConverterFactory();

        // Both registrations use the POST endpoint's URI, tying these texts to MDN posting; the
        // file-error text goes with the ResourceAccessException that the file service throws.
        responseEntityConverterFactory.register(ConstraintViolationException.class, TransactionMdnController.POST_URI,
                given -> String.format(CONSTRAINT_VIOLATIONS_MESSAGE, given.message()));
        responseEntityConverterFactory.register(ResourceAccessException.class, TransactionMdnController.POST_URI,
                given -> String.format(FILE_HANDLING_ERROR_MESSAGE, given.message()));

        return responseEntityConverterFactory;
    }

    @Bean
    TransactionMdnDocument transactionMdnDocument() {
        return new TransactionMdnDocument();
    }
}
