/*
 * Checks a TransactionSendDocument against a single Bean Validation group chosen from how the
 * receiver is addressed, and throws ConstraintViolationException with all messages joined. If
 * asked, it then looks up the partner in the repository in a way that depends on the same group.
 */
package de.ei.eas2.rest.service.out;

import de.ei.eas2.db.PartnerRepository;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TransactionSendValidationService {

    @Autowired
    private final Validator validator;

    private final PartnerRepository partnerRepository;

    @Autowired
    public TransactionSendValidationService(final Validator validator, final PartnerRepository partnerRepository) {
        this.validator = validator;
        this.partnerRepository = partnerRepository;
    }

    public void validate(final TransactionSendDocument transactionSendDocument, final boolean checkIfPartnerExists) {

        // A non-empty partnerId selects PartnerIdValidationGroup; otherwise payloadIsEack selects
        // PayloadIsEackValidationGroup, and the rest use FromToValidationGroup. hasLength treats
        // null and "" as missing but " " as present, so partnerId " " with payloadIsEack false
        // still picks the partner-id group.
        final Class<?> validationGroup = !StringUtils.hasLength(transactionSendDocument.getPartnerId()) ? (transactionSendDocument.isPayloadIsEack() ? PayloadIsEackValidationGroup.class : FromToValidationGroup.class) : PartnerIdValidationGroup.class;

        final Set<ConstraintViolation<TransactionSendDocument>> constraintViolations =
                validator.validate(transactionSendDocument, validationGroup);

        constraintViolationsExistGuard(constraintViolations);

        // The constraint check has already run, so only the repository lookup is skipped.
        if (!checkIfPartnerExists) {
            // skip database check in this mode
            return;
        }
        // Partner-id requests are looked up by id, from/to requests by the as2From/as2To pair, and
        // eack requests get no lookup.
        if (validationGroup.equals(PartnerIdValidationGroup.class)) {
            partnerRepository.requiredPartner(transactionSendDocument.getPartnerId());
        }
        if (validationGroup.equals(FromToValidationGroup.class)) {
            partnerRepository.requiredPartner(transactionSendDocument.getAs2From(), transactionSendDocument.getAs2To());
        }
        if (validationGroup.equals(PayloadIsEackValidationGroup.class)) {
            // no partner check for eack payloads
        }
    }

    /**
     * Messages are joined with ", " in the set's iteration order, so their order in the exception
     * text is not fixed.
     */
    private void constraintViolationsExistGuard(final Set<ConstraintViolation<TransactionSendDocument>> constraintViolations) {
        if (constraintViolations.isEmpty()) {
            return;
        }

        final String message = constraintViolations.stream()
                .map(violation -> violation.getMessage())
                .reduce("", (a, b) -> a.length() > 0 ? a + ", " + b : b);

        throw new ConstraintViolationException(message, constraintViolations);
    }
}
