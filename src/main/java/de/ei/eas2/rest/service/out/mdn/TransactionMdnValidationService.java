/*
 * Runs the injected bean validator over an MDN document and, when any constraint fails, throws a
 * ConstraintViolationException whose message joins all violation messages.
 */
package de.ei.eas2.rest.service.out.mdn;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransactionMdnValidationService {

    private final Validator validator;

    @Autowired
    public TransactionMdnValidationService(final Validator validator) {
        this.validator = validator;
    }

    public void validate(final TransactionMdnDocument transactionMdnDocument) {
        Set<ConstraintViolation<TransactionMdnDocument>> constraintViolations = validator.validate(transactionMdnDocument);
        constraintViolationsExistGuard(constraintViolations);
    }

    private void constraintViolationsExistGuard(final Set<ConstraintViolation<TransactionMdnDocument>> constraintViolations) {
        // An empty set means the document passed, so nothing is thrown.
        if (constraintViolations.isEmpty()) return;

        // Joins messages with ", ". If both fields are blank this gives "MessageId must not be
        // empty, MdnBody must not be empty", but the order follows the set's iteration order,
        // which is not fixed.
        String message = constraintViolations.stream()
                .map(ConstraintViolation::getMessage)
                .reduce("", (a, b) -> a.length() > 0 ? a + ", " + b : b);

        throw new ConstraintViolationException(message, constraintViolations);
    }
}
