/*
 * Checks partner create and update requests for the email, EAS2 and HTTP kinds before they are
 * acted on. Each public validate overload throws at once on a null request. Otherwise it adds its
 * kind-specific checks, then calls a chain of shared checks, and all of them add messages to one
 * map keyed by field name. Email requests run validateEmailPartnerBase, while EAS2 and HTTP
 * requests run validateHttpPartnerBase, and both of those end in validatePartnerBase. If the map
 * holds any entry at the end, one ValidationException carries every collected error. Only the
 * create overloads check the id, look it up in the database for duplicates and check the
 * customer-number policy.
 */
package de.ei.eas2.rest.service.v2.partner;

import de.ei.eas2.api.v2.partner.PartnerBase;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerCreateRequest;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerBase;
import de.ei.eas2.api.v2.partner.email.EmailPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerBase;
import de.ei.eas2.api.v2.partner.http.HttpPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerUpdateRequest;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailServerService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.rest.service.v2.interfaces.InterfaceService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PartnerValidationService {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
    /**
     * Because the whole string must match, this accepts either a lone "-" or a comma-separated
     * list of numbers with an optional trailing ",*". For example "5,10,60,*" and "30" pass, while
     * "*" alone or "5,,10" fail.
     */
    private static final Pattern RETRY_PATTERN = Pattern.compile("^-|(?:\\d+(?:,\\d+)*)(?:,\\*)?$");

    /**
     * The database is reached only through getDatabase, which is protected, so a subclass can
     * supply another instance.
     */
    private final Database db = new Database();
    /**
     * The message language is read once, when the service is constructed.
     */
    private final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    private final InterfaceService interfaceService;
    private final MailServerService mailServerService;

    public PartnerValidationService(
            @Nonnull final InterfaceService interfaceService,
            @Nonnull final MailServerService mailServerService) {
        this.interfaceService = interfaceService;
        this.mailServerService = mailServerService;
    }

    /**
     * All field checks run before any throw, so the caller gets every problem at once rather than
     * only the first.
     */
    public void validate(@Nullable final EmailPartnerCreateRequest partner) throws SQLException, IOException {
        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(partner)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
        }

        if (StringUtils.isBlank(partner.getId())) addError("id", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        // The lookup uses the id exactly as supplied; if a partner with that id already exists,
        // the id field gets a duplicate error.
        Partner dbPartner = getDatabase().getPartner(partner.getId());
        if (!Objects.isNull(dbPartner)) addError("id", "Gui.DetailsPartners.ErrorDuplicateID", errors);
        // A customer number is required only when the GUI policy property says so.
        if (PropertyReader.isGuiPolicyCustomerNumberMandatory() && StringUtils.isBlank(partner.getCustomerNumber())) {
            addError("customerNumber", "Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory", errors);
        }

        validateEmailPartnerBase(partner, errors);

        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartner"), errors);
        }
    }

    /**
     * Updates skip the id, duplicate and customer-number checks and validate only the email
     * partner fields.
     */
    public void validate(EmailPartnerUpdateRequest partner) throws SQLException, IOException {
        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(partner)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
        }

        validateEmailPartnerBase(partner, errors);

        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartner"), errors);
        }
    }

    /**
     * For EAS2 partners the ack mode is required and the MDN address is optional but must be well
     * formed; the HTTP checks follow.
     */
    public void validate(@Nullable final Eas2PartnerCreateRequest partner) throws SQLException, IOException {
        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(partner)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
        }

        if (StringUtils.isBlank(partner.getId())) addError("id", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        Partner dbPartner = getDatabase().getPartner(partner.getId());
        if (!Objects.isNull(dbPartner)) addError("id", "Gui.DetailsPartners.ErrorDuplicateID", errors);
        if (PropertyReader.isGuiPolicyCustomerNumberMandatory() && StringUtils.isBlank(partner.getCustomerNumber())) {
            addError("customerNumber", "Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory", errors);
        }

        if (Objects.isNull(partner.getAckMode())) addError("ackMode", "Rest.Partners.ErrorNullAckMode", errors);
        if (!validateEmail(partner.getMdnEmail(), false)) addError("mdnEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);

        validateHttpPartnerBase(partner, errors);

        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartner"), errors);
        }
    }

    /**
     * Same as EAS2 create, minus the id, duplicate and customer-number checks.
     */
    public void validate(@Nullable final Eas2PartnerUpdateRequest partner) throws SQLException, IOException {
        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(partner)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
        }

        if (Objects.isNull(partner.getAckMode())) addError("ackMode", "Rest.Partners.ErrorNullAckMode", errors);
        if (!validateEmail(partner.getMdnEmail(), false)) addError("mdnEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);

        validateHttpPartnerBase(partner, errors);

        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartner"), errors);
        }
    }

    /**
     * HTTP create applies the id and policy checks, then only the shared HTTP checks.
     */
    public void validate(@Nullable final HttpPartnerCreateRequest partner) throws SQLException, IOException {
        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(partner)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
        }

        if (StringUtils.isBlank(partner.getId())) addError("id", "Gui.DetailsEAS2Srv.ErrorEmptyField", errors);
        Partner dbPartner = getDatabase().getPartner(partner.getId());
        if (!Objects.isNull(dbPartner)) addError("id", "Gui.DetailsPartners.ErrorDuplicateID", errors);
        if (PropertyReader.isGuiPolicyCustomerNumberMandatory() && StringUtils.isBlank(partner.getCustomerNumber())) {
            addError("customerNumber", "Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory", errors);
        }

        validateHttpPartnerBase(partner, errors);

        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorCreatePartner"), errors);
        }
    }

    public void validate(@Nullable final HttpPartnerUpdateRequest partner) throws SQLException, IOException {
        HashMap<String, List<String>> errors = new HashMap<>();

        if (Objects.isNull(partner)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorNullPartner"));
        }

        validateHttpPartnerBase(partner, errors);

        if (!CollectionUtils.isEmpty(errors)) {
            throw new ValidationException(msg.getString("Rest.Partners.ErrorUpdatePartner"), errors);
        }
    }

    /**
     * From and to addresses are required, while the MDN address may be left empty.
     */
    private void validateEmailPartnerBase(EmailPartnerBase partner, HashMap<String, List<String>> errors) throws SQLException, IOException {
        if (!validateEmail(partner.getFrom(), true)) addError("from", "Gui.ButtonsCerts.Error.MailAddress", errors);
        if (!validateEmail(partner.getTo(), true)) addError("to", "Gui.ButtonsCerts.Error.MailAddress", errors);
        if (Objects.isNull(partner.getAckMode())) addError("ackMode", "Rest.Partners.ErrorNullAckMode", errors);
        if (!validateEmail(partner.getMdnEmail(), false)) addError("mdnEmail", "Gui.ButtonsCerts.Error.MailAddress", errors);

        String emailServer = partner.getEmailServer();
        // An email server is optional, but if one is given it must equal the sid of one of the
        // servers that getMailServers(null) returns; the full list is fetched on each call.
        if (StringUtils.isNotBlank(emailServer)
                && mailServerService.getMailServers(null).stream().noneMatch(ms -> emailServer.equals(ms.getSid()))) {
            // The message is formatted with the rejected value, so it goes in through
            // addLocalizedError instead of as a key.
            addLocalizedError("emailServer", String.format(msg.getString("Rest.Partners.ErrorInvalidEmailServer"), emailServer), errors);
        }

        validatePartnerBase(partner, errors);
    }

    private void validateHttpPartnerBase(HttpPartnerBase partner, HashMap<String, List<String>> errors) {
        if (Objects.isNull(partner.getServer())) addError("server", "Rest.Partners.ErrorNullServer", errors);
        // Only negative ports are rejected; 0 and values above 65535 pass.
        if (partner.getPort() < 0) addError("port", "Rest.Partners.ErrorInvalidPort", errors);

        validatePartnerBase(partner, errors);
    }

    private void validatePartnerBase(PartnerBase partner, HashMap<String, List<String>> errors) {
        if (Objects.isNull(partner.getStatus())) addError("status", "Rest.Partners.ErrorNullStatus", errors);

        // A blank retry pattern is allowed, and only a non-blank one is checked against
        // RETRY_PATTERN.
        if (StringUtils.isNotBlank(partner.getRetryPattern()) && !RETRY_PATTERN.matcher(partner.getRetryPattern()).matches()) {
            addError("retryPattern", "Gui.DetailsPartners.ErrorRetryPattern", errors);
        }

        // At least one interface is required, and each must be known to interfaceService. Unknown
        // names such as A and B are joined into one message, "A, B", under a single entry.
        if (CollectionUtils.isEmpty(partner.getInterfaces())) {
            addError("interfaces", "Rest.Partners.ErrorEmptyInterfaces", errors);
        } else {
            List<String> invalidInterfaces = partner.getInterfaces().stream()
                    .filter(s -> !interfaceService.contains(s))
                    .toList();
            if (!CollectionUtils.isEmpty(invalidInterfaces)) {
                String message = String.format(msg.getString("Rest.Partners.ErrorInvalidInterfaces"), String.join(", ", invalidInterfaces));
                addLocalizedError("interfaces", message, errors);
            }
        }

        // All four operator addresses are optional, but each must be well formed when present.
        if (!validateEmail(partner.getEmailOperatorSend(), false)) addError("emailOperatorSend", "Gui.ButtonsCerts.Error.MailAddress", errors);
        if (!validateEmail(partner.getEmailOperatorReceive(), false)) addError("emailOperatorReceive", "Gui.ButtonsCerts.Error.MailAddress", errors);
        if (!validateEmail(partner.getEmailOperatorMdn(), false)) addError("emailOperatorMdn", "Gui.ButtonsCerts.Error.MailAddress", errors);
        if (!validateEmail(partner.getEmailOperatorDryRun(), false)) addError("emailOperatorDryRun", "Gui.ButtonsCerts.Error.MailAddress", errors);
    }

    protected Database getDatabase() {
        return db;
    }

    private boolean validateEmail(@Nullable final String email, boolean required) {
        // Only null and "" count as missing; a whitespace-only value goes to the pattern and
        // fails.
        if (email == null || email.isEmpty()) {
            return !required;
        }

        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * The key is resolved to text in the configured language; repeated errors for one field add to
     * that field's list in the order they arise.
     */
    private void addError(@Nonnull final String key, @Nonnull final String error, @Nonnull final HashMap<String, List<String>> errorMap) {
        errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(msg.getString(error));
    }

    /**
     * Stores text that is already resolved as-is, for messages that embed values.
     */
    private void addLocalizedError(@Nonnull final String key, @Nonnull final String localizedError, @Nonnull final HashMap<String, List<String>> errorMap) {
        errorMap.computeIfAbsent(key, k -> new ArrayList<>()).add(localizedError);
    }
}
