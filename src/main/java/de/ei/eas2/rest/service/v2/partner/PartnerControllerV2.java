/*
 * Exposes partner records over REST: a search endpoint, a delete endpoint, and get, create and
 * update endpoints for three partner kinds (email, HTTP and AS2). Each handler converts between
 * the stored Partner entity and a kind-specific request or response object. All conversions run
 * through one ModelMapper built in the constructor, which has an explicit type map for each
 * direction and kind, registered before any request is served. Create and update handlers validate
 * first, map the request to a Partner, pass it to PartnerService, and map the returned Partner
 * back, turning a null result into a RuntimeException. The private helpers at the end translate
 * enums, booleans and interface lists to and from the integer codes stored on Partner.
 */
package de.ei.eas2.rest.service.v2.partner;

import de.ei.eas2.api.v2.partner.PartnerBase;
import de.ei.eas2.api.v2.partner.PartnerGetResponse;
import de.ei.eas2.api.v2.partner.PartnerSearchRequest;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerBase;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerCreateRequest;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerGetResponse;
import de.ei.eas2.api.v2.partner.eas2.Eas2PartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerBase;
import de.ei.eas2.api.v2.partner.email.EmailPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.email.EmailPartnerGetResponse;
import de.ei.eas2.api.v2.partner.email.EmailPartnerUpdateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerBase;
import de.ei.eas2.api.v2.partner.http.HttpPartnerCreateRequest;
import de.ei.eas2.api.v2.partner.http.HttpPartnerGetResponse;
import de.ei.eas2.api.v2.partner.http.HttpPartnerUpdateRequest;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.modelmapper.Conditions;
import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@RequestMapping("/v2/partners")
@Controller
public class PartnerControllerV2 {

    public static final String REST_V2_PARTNERS = "/v2/partners";
    /**
     * Path segments appended to the class path; each partner kind owns one segment, shared by its
     * create, get and update handlers.
     */
    public static final String URL_EMAIL = "/email";
    public static final String URL_HTTP = "/http";
    public static final String URL_AS2 = "/as2";

    /**
     * Storage access for every handler: search, lookup by id, create, update and delete.
     */
    private final PartnerService partnerService;
    /**
     * Called first in each create and update handler, before any mapping.
     */
    private final PartnerValidationService validationService;
    /**
     * Built once by getModelMapper and shared by every handler. Every type map it uses is
     * registered there, so a new request or response type needs a matching registration in
     * getModelMapper.
     */
    private final ModelMapper modelMapper;

    /**
     * Both services are injected by Spring; the mapper is built here, so its configuration is
     * complete before the first request arrives.
     */
    @Autowired
    public PartnerControllerV2(@Nonnull final PartnerService partnerService,
                               @Nonnull final PartnerValidationService validationService) {
        this.partnerService = partnerService;
        this.validationService = validationService;
        modelMapper = getModelMapper();
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public List<PartnerGetResponse> getPartners(@Nonnull final PartnerSearchRequest searchRequest, @Nullable final Pageable pageable) {
        // Filtering and paging happen in PartnerService. This line only converts each returned
        // Partner and keeps the service's order.
        return partnerService.getPartners(searchRequest, pageable).stream()
                .map(this::toGetPartnerResponse)
                .collect(Collectors.toList());
    }

    @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void deletePartner(@PathVariable("id") String id) throws SQLException {
        partnerService.deletePartner(id);
    }

    /**
     * Creates an email partner and answers 201 with the stored state, read back through the email
     * response mapping.
     */
    @PostMapping(URL_EMAIL)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public EmailPartnerGetResponse createEmailPartner(@RequestBody EmailPartnerCreateRequest createRequest) throws SQLException, IOException {
        // Validation runs before mapping, so an invalid request never reaches PartnerService.
        validationService.validate(createRequest);

        // The email create mapping turns the request id into pid and sets smtp to 1. A null result
        // from createPartner is raised as a RuntimeException instead of producing an empty 201
        // body.
        return Optional.ofNullable(partnerService.createPartner(emailPartnerCreateRequestToPartner(createRequest)))
                .map(this::partnerToEmailPartnerGetResponse)
                .orElseThrow(() -> new RuntimeException("Unable to create a partner."));
    }

    /**
     * Reads a partner by id and renders it with the email mapping; this handler does not check
     * what kind the stored partner is.
     */
    @GetMapping(URL_EMAIL + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public EmailPartnerGetResponse getEmailPartner(@PathVariable String id) {
        return partnerToEmailPartnerGetResponse(partnerService.getPartnerRequired(id));
    }

    /**
     * All three update handlers follow the same flow: validate, load the stored Partner, copy the
     * request onto that instance, save, then map the saved entity back.
     */
    @PutMapping(URL_EMAIL + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public EmailPartnerGetResponse updateEmailPartner(@PathVariable String id, @RequestBody EmailPartnerUpdateRequest updateRequest) throws SQLException, IOException {
        validationService.validate(updateRequest);

        // The stored entity is loaded first so that fields the update mapping does not write keep
        // their stored values.
        Partner partner = partnerService.getPartnerRequired(id);
        // Maps into the existing instance rather than a new one. Because the update type map skips
        // setId, the loaded id is kept and updatePartner works on the same record.
        modelMapper.map(updateRequest, partner);

        // The client sees whatever updatePartner returns; a null return becomes a
        // RuntimeException.
        return Optional.ofNullable(partnerService.updatePartner(partner))
                .map(this::partnerToEmailPartnerGetResponse)
                .orElseThrow(() -> new RuntimeException("Unable to update a partner"));
    }

    /**
     * Same lookup as getEmailPartner, rendered with the AS2 response mapping, which leaves out the
     * HTTP password.
     */
    @GetMapping(URL_AS2 + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Eas2PartnerGetResponse getEas2Partner(@PathVariable String id) {
        return partnerToEas2PartnerGetResponse(partnerService.getPartnerRequired(id));
    }

    /**
     * Creates an AS2 partner. The AS2 create mapping fixes stl to 1 and purehttp to 0, so the list
     * endpoint reports the partner as AS2 as long as its smtp value is neither SMTP_SMIME nor
     * SMTP_PGP.
     */
    @PostMapping(URL_AS2)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public Eas2PartnerGetResponse createEas2Partner(@RequestBody Eas2PartnerCreateRequest createRequest) throws SQLException, IOException {
        validationService.validate(createRequest);
        // Mapped inline rather than through a helper; it uses the Eas2PartnerCreateRequest type
        // map registered in getModelMapper.
        Partner partner = modelMapper.map(createRequest, Partner.class);

        return Optional.ofNullable(partnerService.createPartner(partner))
                .map(this::partnerToEas2PartnerGetResponse)
                .orElseThrow(() -> new RuntimeException("Unable to create a partner."));
    }

    /**
     * Handles PUT /v2/partners/as2/{id}. It shares its name with the HTTP update handler: Java
     * tells the two overloads apart by the request parameter type, and Spring by their paths.
     */
    @PutMapping(URL_AS2 + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Eas2PartnerGetResponse updateHttpPartner(@PathVariable String id, @RequestBody Eas2PartnerUpdateRequest updateRequest) throws SQLException, IOException {
        validationService.validate(updateRequest);

        // Same load-then-map order as updateEmailPartner. The AS2 update mapping copies only a
        // non-null password, so a request without one keeps the stored password.
        Partner partner = partnerService.getPartnerRequired(id);
        modelMapper.map(updateRequest, partner);

        return Optional.ofNullable(partnerService.updatePartner(partner))
                .map(this::partnerToEas2PartnerGetResponse)
                .orElseThrow(() -> new RuntimeException("Unable to update a partner"));
    }


    /**
     * Same lookup as the other get handlers, rendered with the HTTP response mapping; the password
     * is never included.
     */
    @GetMapping(URL_HTTP + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public HttpPartnerGetResponse getHttpPartner(@PathVariable String id) {
        return partnerToHttpPartnerGetResponse(partnerService.getPartnerRequired(id));
    }

    /**
     * Creates a plain HTTP partner. The HTTP create mapping fixes stl, purehttp and autoack to 1,
     * so the list endpoint reports it as HTTP unless its smtp value is SMTP_SMIME or SMTP_PGP.
     */
    @PostMapping(URL_HTTP)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public HttpPartnerGetResponse createHttpPartner(@RequestBody HttpPartnerCreateRequest createRequest) throws SQLException, IOException {
        validationService.validate(createRequest);

        // Same null handling as the other create handlers.
        return Optional.ofNullable(partnerService.createPartner(httpPartnerCreateRequestToPartner(createRequest)))
                .map(this::partnerToHttpPartnerGetResponse)
                .orElseThrow(() -> new RuntimeException("Unable to create a partner."));
    }

    /**
     * Updates an HTTP partner. stl, purehttp and autoack have no explicit mapping in the HTTP
     * update type map, so the values set at creation remain on the loaded entity.
     */
    @PutMapping(URL_HTTP + "/{id}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public HttpPartnerGetResponse updateHttpPartner(@PathVariable String id, @RequestBody HttpPartnerUpdateRequest updateRequest) throws SQLException, IOException {
        validationService.validate(updateRequest);

        Partner partner = partnerService.getPartnerRequired(id);
        modelMapper.map(updateRequest, partner);

        return Optional.ofNullable(partnerService.updatePartner(partner))
                .map(this::partnerToHttpPartnerGetResponse)
                .orElseThrow(() -> new RuntimeException("Unable to update a partner"));
    }

    /**
     * Each conversion helper delegates to the type map registered for its exact source and target
     * class pair; ModelMapper selects the map by those two classes.
     */
    @Nonnull
    private EmailPartnerGetResponse partnerToEmailPartnerGetResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, EmailPartnerGetResponse.class);
    }

    @Nonnull
    private Partner emailPartnerCreateRequestToPartner(@Nonnull final EmailPartnerCreateRequest createRequest) {
        return modelMapper.map(createRequest, Partner.class);
    }

    @Nonnull
    private Eas2PartnerGetResponse partnerToEas2PartnerGetResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, Eas2PartnerGetResponse.class);
    }

    @Nonnull
    private HttpPartnerGetResponse partnerToHttpPartnerGetResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, HttpPartnerGetResponse.class);
    }

    @Nonnull
    private Partner httpPartnerCreateRequestToPartner(@Nonnull final HttpPartnerCreateRequest createRequest) {
        return modelMapper.map(createRequest, Partner.class);
    }


    /**
     * Used by getPartners. Unlike the kind-specific responses, this one carries the derived
     * partner type.
     */
    @Nonnull
    private PartnerGetResponse toGetPartnerResponse(@Nonnull final Partner partner) {
        return modelMapper.map(partner, PartnerGetResponse.class);
    }

    /**
     * Builds the shared mapper. With STRICT matching, a property is matched implicitly only when
     * its name tokens line up exactly, so every renamed pair below (pid to id, descr to
     * description, custNo to customerNumber and so on) needs an explicit mapping. Each add call
     * registers a separate source and destination pair.
     */
    private ModelMapper getModelMapper() {
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        addPartnerToEmailResponseMapping(modelMapper);
        addEmailCreateRequestToPartnerMapping(modelMapper);
        addEmailUpdateRequestToPartnerMapping(modelMapper);
        addPartnerToHttpResponseMapping(modelMapper);
        addHttpCreateRequestToPartnerMapping(modelMapper);
        addHttpUpdateRequestToPartnerMapping(modelMapper);
        addPartnerToEas2ResponseMapping(modelMapper);
        addEas2CreateRequestToPartnerMapping(modelMapper);
        addEas2UpdateRequestToPartnerMapping(modelMapper);
        addPartnerToResponseMapping(modelMapper);
        return modelMapper;
    }

    /**
     * Kind-neutral mapping for the list endpoint. Only id, description, customer number and type
     * are mapped explicitly; any other field relies on STRICT implicit matching.
     */
    private void addPartnerToResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, PartnerGetResponse.class)
                .addMappings(mapper -> {
                    // Stops the Partner id from filling the response id, which the next line fills
                    // from pid instead.
                    mapper.skip(Partner::getId, PartnerGetResponse::setId);
                    mapper.map(Partner::getPid, PartnerGetResponse::setId);
                    mapper.map(Partner::getDescr, PartnerGetResponse::setDescription);
                    mapper.map(Partner::getCustNo, PartnerGetResponse::setCustomerNumber);

                    // the partner type is derived from the smtp and purehttp flags
                    mapper.using(ctx -> {
                                // The converter receives the whole Partner because the mapping
                                // passes source -> source.
                                Partner partner = (Partner) ctx.getSource();
                                // smtp is checked before purehttp, so a partner with smtp SMTP_PGP
                                // and purehttp 1 is still EMAIL.
                                if (partner.getSmtp() == Partner.SMTP_SMIME || partner.getSmtp() == Partner.SMTP_PGP) {
                                    return PartnerGetResponse.Type.EMAIL;
                                } else if (partner.getPurehttp() == 0) {
                                    return PartnerGetResponse.Type.AS2;
                                } else {
                                    return PartnerGetResponse.Type.HTTP;
                                }
                            })
                            .map(source -> source, PartnerGetResponse::setType);
                });
    }

    /**
     * Partner to email response. Status, ack mode, receipt mode, interfaces and the single-file
     * flag go through converters because Partner stores them as integer codes or flags.
     */
    private void addPartnerToEmailResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, EmailPartnerGetResponse.class)
                .addMappings(mapper -> {
                    mapper.map(Partner::getPid, EmailPartnerGetResponse::setId);
                    mapper.map(Partner::getMyid, PartnerBase::setFrom);
                    mapper.map(Partner::getHisid, PartnerBase::setTo);
                    mapper.map(Partner::getRetryPattern, PartnerBase::setRetryPattern);
                    mapper.map(Partner::getDescr, PartnerBase::setDescription);
                    mapper.map(Partner::getCustNo, EmailPartnerGetResponse::setCustomerNumber);

                    mapper.map(Partner::getEmailOSnd, PartnerBase::setEmailOperatorSend);
                    mapper.map(Partner::getEmailORcv, PartnerBase::setEmailOperatorReceive);
                    mapper.map(Partner::getEmailOMdnTO, PartnerBase::setEmailOperatorMdn);
                    mapper.map(Partner::getEmailDryRun, PartnerBase::setEmailOperatorDryRun);

                    mapper.map(Partner::getReceiptText, EmailPartnerBase::setEmailReceiptText);
                    mapper.map(Partner::getMailsrv, EmailPartnerBase::setEmailServer);
                    mapper.map(Partner::getMdntimeout, EmailPartnerBase::setMdnTimeout);
                    mapper.map(Partner::getEmail, EmailPartnerBase::setMdnEmail);
                    // Turns the stored receipt mode into the enum: 0 gives NEVER, 2 gives ALWAYS,
                    // and 1, null or any other number give ON_REQUEST. For example, a stored 5
                    // reads as ON_REQUEST, and an update that sends that value back stores 1.
                    mapper.using(context -> Optional.ofNullable(context.getSource()).map(i -> (Integer) i)
                                    .map(mode -> {
                                        return switch (mode) {
                                            case 0 -> EmailPartnerGetResponse.EmailReceiptMode.NEVER;
                                            case 2 -> EmailPartnerGetResponse.EmailReceiptMode.ALWAYS;
                                            default -> EmailPartnerGetResponse.EmailReceiptMode.ON_REQUEST;
                                        };
                                    })
                                    .orElse(EmailPartnerGetResponse.EmailReceiptMode.ON_REQUEST))
                            .map(Partner::getReceiptMode, EmailPartnerBase::setEmailReceiptMode);

                    // The Integer cast selects the mapStatus overload that turns a stored code
                    // into a Status. Null reads as INACTIVE, and codes outside 0 to 3 give a null
                    // status.
                    mapper.using(context -> mapStatus((Integer) context.getSource()))
                            .map(Partner::getEnabled, PartnerBase::setStatus);

                    // A stored code outside 0 to 3 makes mapAckMode return null. Optional.map then
                    // yields an empty Optional and orElse supplies NONE, so a stored 9 reads as
                    // NONE.
                    mapper.using(context -> Optional.ofNullable(context.getSource()).map(i -> (Integer) i)
                                    .map(this::mapAckMode)
                                    .orElse(PartnerGetResponse.AckMode.NONE))
                            .map(Partner::getAckmode, EmailPartnerBase::setAckMode);

                    // The converter gets the whole Partner and lists each interface whose flag is
                    // exactly 1, in mapInterfaces' fixed order.
                    mapper.using(context -> mapInterfaces(context.getSource()))
                            .map(source -> source, PartnerBase::setInterfaces);

                    // Only a stored 1 reads as true; 0, 2 or null read as false.
                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getForceSingleFile, PartnerBase::setForceSingleFile);

                });
    }

    /**
     * Email update copies onto the loaded Partner. Unlike the create mapping, it has no explicit
     * mapping for pid, customer number or smtp, so the loaded values of those fields are not
     * overwritten through these rules.
     */
    private void addEmailUpdateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(EmailPartnerUpdateRequest.class, Partner.class)
                .addMappings(mapper -> {
                    // Keeps the loaded entity's id from being overwritten by the request.
                    mapper.skip(Partner::setId);
                    mapper.map(PartnerBase::getFrom, Partner::setMyid);
                    mapper.map(PartnerBase::getTo, Partner::setHisid);
                    mapper.map(PartnerBase::getDescription, Partner::setDescr);

                    mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                    mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                    mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                    mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);

                    mapper.map(EmailPartnerBase::getEmailReceiptText, Partner::setReceiptText);
                    mapper.map(EmailPartnerBase::getEmailServer, Partner::setMailsrv);
                    mapper.map(EmailPartnerBase::getMdnTimeout, Partner::setMdntimeout);
                    mapper.map(EmailPartnerBase::getMdnEmail, Partner::setEmail);
                    // Reverse of the read conversion: NEVER stores 0, ON_REQUEST stores 1, ALWAYS
                    // stores 2, and a missing mode stores 1. The switch has no default, so a new
                    // receipt mode constant stops it compiling until a case is added.
                    mapper.using(
                            context -> Optional.ofNullable((EmailPartnerGetResponse.EmailReceiptMode) context.getSource())
                                    .map(mode -> {
                                        return switch (mode) {
                                            case NEVER -> 0;
                                            case ON_REQUEST -> 1;
                                            case ALWAYS -> 2;
                                        };
                                    })
                                    .orElse(1)
                    ).map(EmailPartnerBase::getEmailReceiptMode, Partner::setReceiptMode);

                    // The Status cast selects the overload that returns a stored code; a null
                    // status stores 0.
                    mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource()))
                            .map(PartnerBase::getStatus, Partner::setEnabled);

                    // Optional keeps a null ack mode away from mapAckMode's enum switch, which
                    // would throw NullPointerException on null. A missing mode stores 0.
                    mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                                    .map(this::mapAckMode)
                                    .orElse(0))
                            .map(EmailPartnerBase::getAckMode, Partner::setAckmode);

                    // Wraps the requested names in ListBasedInterfaceUsage, so the Partner reads
                    // each interface flag from whether that exact name is in the list.
                    mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource()))
                            .map(PartnerBase::getInterfaces, Partner::setInterfaceUsage);
                });

    }

    /**
     * Email create has the same field rules as the email update, plus the request id into pid, the
     * customer number, and a fixed smtp value.
     */
    private void addEmailCreateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(EmailPartnerCreateRequest.class, Partner.class)
                .addMappings(mapper -> {
                    // The client-supplied id becomes pid. setId is skipped, so the mapping leaves
                    // the Partner's own id unset.
                    mapper.map(EmailPartnerCreateRequest::getId, Partner::setPid);
                    mapper.skip(Partner::setId);

                    mapper.map(PartnerBase::getFrom, Partner::setMyid);
                    mapper.map(PartnerBase::getTo, Partner::setHisid);
                    mapper.map(PartnerBase::getDescription, Partner::setDescr);
                    mapper.map(EmailPartnerCreateRequest::getCustomerNumber, Partner::setCustNo);
                    mapper.map(EmailPartnerBase::getMdnTimeout, Partner::setMdntimeout);
                    mapper.map(EmailPartnerBase::getMdnEmail, Partner::setEmail);

                    mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                    mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                    mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                    mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);

                    mapper.map(EmailPartnerBase::getEmailReceiptText, Partner::setReceiptText);
                    mapper.map(EmailPartnerBase::getEmailServer, Partner::setMailsrv);
                    mapper.using(
                            context -> Optional.ofNullable((EmailPartnerGetResponse.EmailReceiptMode) context.getSource())
                                    .map(mode -> {
                                        return switch (mode) {
                                            case NEVER -> 0;
                                            case ON_REQUEST -> 1;
                                            case ALWAYS -> 2;
                                        };
                                    })
                                    .orElse(1)
                    ).map(EmailPartnerBase::getEmailReceiptMode, Partner::setReceiptMode);

                    mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource()))
                            .map(PartnerBase::getStatus, Partner::setEnabled);

                    // Uses the same codes as mapAckMode(AckMode), written inline: NONE 0, SYNC 1,
                    // ASYNC 2, MAIL 3, and 0 when the mode is missing.
                    mapper.using(context -> {
                                return Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                                        .map(ackMode -> {
                                            return switch (ackMode) {
                                                case NONE -> 0;
                                                case SYNC -> 1;
                                                case ASYNC -> 2;
                                                case MAIL -> 3;
                                            };
                                        })
                                        .orElse(0);
                            })
                            .map(EmailPartnerBase::getAckMode, Partner::setAckmode);

                    // email partners always get the smtp flag set, independent of the request
                    mapper.using(context -> 1).map(source -> null, Partner::setSmtp);

                    // An empty interfaces list stores 0 for every interface flag.
                    mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource()))
                            .map(PartnerBase::getInterfaces, Partner::setInterfaceUsage);

                });

    }

    /**
     * Partner to AS2 response: the shared fields, the HTTP transport fields, ack mode, MDN
     * settings and autoack. The stored password is skipped.
     */
    private void addPartnerToEas2ResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, Eas2PartnerGetResponse.class)
                .addMappings(mapper -> {
                    mapper.map(Partner::getPid, Eas2PartnerGetResponse::setId);
                    mapper.map(Partner::getCustNo, Eas2PartnerGetResponse::setCustomerNumber);
                    mapper.map(Partner::getMyid, PartnerBase::setFrom);
                    mapper.map(Partner::getHisid, PartnerBase::setTo);
                    mapper.map(Partner::getRetryPattern, PartnerBase::setRetryPattern);
                    mapper.map(Partner::getDescr, PartnerBase::setDescription);
                    mapper.using(context -> mapStatus((Integer) context.getSource()))
                            .map(Partner::getEnabled, PartnerBase::setStatus);
                    // The converter gets the whole Partner and lists each interface flagged 1.
                    mapper.using(context -> mapInterfaces(context.getSource()))
                            .map(source -> source, PartnerBase::setInterfaces);

                    mapper.map(Partner::getServer, HttpPartnerBase::setServer);
                    mapper.map(Partner::getPortno, HttpPartnerBase::setPort);
                    mapper.map(Partner::getUri, HttpPartnerBase::setUri);
                    mapper.map(Partner::getHttpuser, HttpPartnerBase::setUser);
                    // Skipping the setter keeps the stored HTTP password out of every AS2
                    // response.
                    mapper.skip(HttpPartnerBase::setPassword);

                    mapper.map(Partner::getEmailOSnd, PartnerBase::setEmailOperatorSend);
                    mapper.map(Partner::getEmailORcv, PartnerBase::setEmailOperatorReceive);
                    mapper.map(Partner::getEmailOMdnTO, PartnerBase::setEmailOperatorMdn);
                    mapper.map(Partner::getEmailDryRun, PartnerBase::setEmailOperatorDryRun);

                    // Codes outside 0 to 3 come out as NONE, because mapAckMode's null empties the
                    // Optional and orElse applies.
                    mapper.using(context -> Optional.ofNullable(context.getSource()).map(i -> (Integer) i)
                                    .map(this::mapAckMode)
                                    .orElse(PartnerGetResponse.AckMode.NONE))
                            .map(Partner::getAckmode, Eas2PartnerBase::setAckMode);

                    mapper.map(Partner::getMdntimeout, Eas2PartnerBase::setMdnTimeout);
                    mapper.map(Partner::getEmail, Eas2PartnerBase::setMdnEmail);

                    // Integer flags become booleans; only a stored 1 is true.
                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getAutoack, Eas2PartnerBase::setAutoAck);

                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getUsessl, HttpPartnerBase::setSsl);

                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getFormdata, HttpPartnerBase::setMultipartFormData);

                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getForceSingleFile, PartnerBase::setForceSingleFile);

                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getForceSingleFile, PartnerBase::setForceSingleFile);
                });
    }

    /**
     * AS2 create: the shared fields, HTTP transport fields, ack and MDN settings, then the fixed
     * stl and purehttp values at the end.
     */
    private void addEas2CreateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Eas2PartnerCreateRequest.class, Partner.class)
                .addMappings(mapper -> {
                    // setId is skipped and the request id goes into pid on the next line.
                    mapper.skip(Partner::setId);
                    mapper.map(Eas2PartnerCreateRequest::getId, Partner::setPid);
                    mapper.map(Eas2PartnerCreateRequest::getCustomerNumber, Partner::setCustNo);
                    mapper.map(Eas2PartnerCreateRequest::getFrom, Partner::setMyid);
                    mapper.map(Eas2PartnerCreateRequest::getTo, Partner::setHisid);
                    mapper.map(Eas2PartnerCreateRequest::getRetryPattern, Partner::setRetryPattern);
                    mapper.map(Eas2PartnerCreateRequest::getDescription, Partner::setDescr);
                    mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource()))
                            .map(Eas2PartnerCreateRequest::getStatus, Partner::setEnabled);
                    mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource()))
                            .map(Eas2PartnerCreateRequest::getInterfaces, Partner::setInterfaceUsage);

                    mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                    mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                    mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                    mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                    // The password is copied as given, unlike the update mapping, which copies
                    // only non-null values.
                    mapper.map(HttpPartnerBase::getPassword, Partner::setHttppasswd);
                    // booleanToInt stores 1 for true, and 0 for false or a missing value.
                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getSsl, Partner::setUsessl);
                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);

                    // A missing ack mode stores 0 and never reaches mapAckMode's switch.
                    mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                                    .map(this::mapAckMode)
                                    .orElse(0))
                            .map(Eas2PartnerCreateRequest::getAckMode, Partner::setAckmode);

                    mapper.map(Eas2PartnerCreateRequest::getMdnTimeout, Partner::setMdntimeout);
                    mapper.map(Eas2PartnerCreateRequest::getMdnEmail, Partner::setEmail);

                    mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                    mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                    mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                    mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(Eas2PartnerCreateRequest::getAutoAck, Partner::setAutoack);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(Eas2PartnerCreateRequest::getForceSingleFile, Partner::setForceSingleFile);


                    // fixed flags for AS2 partners, the source value is ignored
                    mapper.using(context -> 1).map(source -> null, Partner::setStl);
                    // With purehttp 0, the list endpoint classifies the new partner as AS2 unless
                    // smtp is SMTP_SMIME or SMTP_PGP.
                    mapper.using(context -> 0).map(source -> null, Partner::setPurehttp);
                });
    }


    /**
     * AS2 update uses the same field rules as AS2 create, without pid and customer number. stl and
     * purehttp have no mapping here, so the loaded values stay.
     */
    private void addEas2UpdateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Eas2PartnerUpdateRequest.class, Partner.class)
                .addMappings(mapper -> {
                    // Keeps the loaded id so that updatePartner writes to the same record.
                    mapper.skip(Partner::setId);
                    mapper.map(Eas2PartnerUpdateRequest::getFrom, Partner::setMyid);
                    mapper.map(Eas2PartnerUpdateRequest::getTo, Partner::setHisid);
                    mapper.map(Eas2PartnerUpdateRequest::getRetryPattern, Partner::setRetryPattern);
                    mapper.map(Eas2PartnerUpdateRequest::getDescription, Partner::setDescr);
                    mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource()))
                            .map(Eas2PartnerUpdateRequest::getStatus, Partner::setEnabled);
                    mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource()))
                            .map(Eas2PartnerUpdateRequest::getInterfaces, Partner::setInterfaceUsage);

                    mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                    mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                    mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                    mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                    // Only a non-null password is copied, so a client can omit the password and
                    // keep the stored one.
                    mapper.when(Conditions.isNotNull()).map(HttpPartnerBase::getPassword, Partner::setHttppasswd);
                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getSsl, Partner::setUsessl);
                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);

                    // A missing ack mode stores 0.
                    mapper.using(context -> Optional.ofNullable((PartnerGetResponse.AckMode) context.getSource())
                                    .map(this::mapAckMode)
                                    .orElse(0))
                            .map(Eas2PartnerUpdateRequest::getAckMode, Partner::setAckmode);

                    mapper.map(Eas2PartnerUpdateRequest::getMdnTimeout, Partner::setMdntimeout);
                    mapper.map(Eas2PartnerUpdateRequest::getMdnEmail, Partner::setEmail);

                    mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                    mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                    mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                    mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(Eas2PartnerUpdateRequest::getAutoAck, Partner::setAutoack);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(Eas2PartnerUpdateRequest::getForceSingleFile, Partner::setForceSingleFile);


                });
    }

    /**
     * Partner to HTTP response: the shared fields and HTTP transport fields. Ack mode, MDN
     * settings and autoack are not mapped explicitly.
     */
    private void addPartnerToHttpResponseMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(Partner.class, HttpPartnerGetResponse.class)
                .addMappings(mapper -> {
                    mapper.map(Partner::getPid, HttpPartnerGetResponse::setId);
                    mapper.map(Partner::getCustNo, HttpPartnerGetResponse::setCustomerNumber);
                    mapper.map(Partner::getMyid, PartnerBase::setFrom);
                    mapper.map(Partner::getHisid, PartnerBase::setTo);
                    mapper.map(Partner::getRetryPattern, PartnerBase::setRetryPattern);
                    mapper.map(Partner::getDescr, PartnerBase::setDescription);
                    mapper.using(context -> mapStatus((Integer) context.getSource()))
                            .map(Partner::getEnabled, PartnerBase::setStatus);
                    mapper.using(context -> mapInterfaces(context.getSource()))
                            .map(source -> source, PartnerBase::setInterfaces);

                    mapper.map(Partner::getServer, HttpPartnerBase::setServer);
                    mapper.map(Partner::getPortno, HttpPartnerBase::setPort);
                    mapper.map(Partner::getUri, HttpPartnerBase::setUri);
                    mapper.map(Partner::getHttpuser, HttpPartnerBase::setUser);
                    // Keeps the stored HTTP password out of every HTTP response.
                    mapper.skip(HttpPartnerBase::setPassword);

                    mapper.map(Partner::getEmailOSnd, PartnerBase::setEmailOperatorSend);
                    mapper.map(Partner::getEmailORcv, PartnerBase::setEmailOperatorReceive);
                    mapper.map(Partner::getEmailOMdnTO, PartnerBase::setEmailOperatorMdn);
                    mapper.map(Partner::getEmailDryRun, PartnerBase::setEmailOperatorDryRun);

                    // Only a stored 1 reads as true.
                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getUsessl, HttpPartnerBase::setSsl);

                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getFormdata, HttpPartnerBase::setMultipartFormData);

                    mapper.using(context -> intToBoolean(context.getSource()))
                            .map(Partner::getForceSingleFile, PartnerBase::setForceSingleFile);

                });
    }

    /**
     * HTTP create: the shared fields and transport fields, then three flags fixed to 1 regardless
     * of the request.
     */
    private void addHttpCreateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(HttpPartnerCreateRequest.class, Partner.class)
                .addMappings(mapper -> {
                    // setId is skipped and the request id goes into pid on the next line.
                    mapper.skip(Partner::setId);
                    mapper.map(HttpPartnerCreateRequest::getId, Partner::setPid);
                    mapper.map(HttpPartnerCreateRequest::getCustomerNumber, Partner::setCustNo);
                    mapper.map(HttpPartnerCreateRequest::getFrom, Partner::setMyid);
                    mapper.map(HttpPartnerCreateRequest::getTo, Partner::setHisid);
                    mapper.map(HttpPartnerCreateRequest::getRetryPattern, Partner::setRetryPattern);
                    mapper.map(HttpPartnerCreateRequest::getDescription, Partner::setDescr);
                    mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource()))
                            .map(HttpPartnerCreateRequest::getStatus, Partner::setEnabled);
                    mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource()))
                            .map(HttpPartnerCreateRequest::getInterfaces, Partner::setInterfaceUsage);

                    mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                    mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                    mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                    mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                    // Copied as given, null included; only the update mapping filters out null
                    // passwords.
                    mapper.map(HttpPartnerBase::getPassword, Partner::setHttppasswd);

                    mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                    mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                    mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                    mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getSsl, Partner::setUsessl);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerCreateRequest::getForceSingleFile, Partner::setForceSingleFile);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(PartnerBase::getForceSingleFile, Partner::setForceSingleFile);

                    // fixed flags for plain HTTP partners, the source value is ignored
                    mapper.using(context -> 1).map(source -> null, Partner::setStl);
                    // purehttp 1 makes the list endpoint report the partner as HTTP unless smtp is
                    // SMTP_SMIME or SMTP_PGP.
                    mapper.using(context -> 1).map(source -> null, Partner::setPurehttp);
                    // autoack is always 1 for a newly created HTTP partner and is not taken from
                    // the request.
                    mapper.using(context -> 1).map(source -> null, Partner::setAutoack);

                });
    }

    /**
     * HTTP update uses the same field rules as HTTP create, without pid and customer number. stl,
     * purehttp and autoack have no mapping, so the values from creation remain.
     */
    private void addHttpUpdateRequestToPartnerMapping(ModelMapper modelMapper) {
        modelMapper.typeMap(HttpPartnerUpdateRequest.class, Partner.class)
                .addMappings(mapper -> {
                    mapper.skip(Partner::setId);
                    mapper.map(HttpPartnerUpdateRequest::getFrom, Partner::setMyid);
                    mapper.map(HttpPartnerUpdateRequest::getTo, Partner::setHisid);
                    mapper.map(HttpPartnerUpdateRequest::getRetryPattern, Partner::setRetryPattern);
                    mapper.map(HttpPartnerUpdateRequest::getDescription, Partner::setDescr);
                    mapper.using(context -> mapStatus((PartnerGetResponse.Status) context.getSource()))
                            .map(HttpPartnerUpdateRequest::getStatus, Partner::setEnabled);
                    mapper.using(context -> new ListBasedInterfaceUsage((List<String>) context.getSource()))
                            .map(HttpPartnerUpdateRequest::getInterfaces, Partner::setInterfaceUsage);

                    mapper.map(HttpPartnerBase::getServer, Partner::setServer);
                    mapper.map(HttpPartnerBase::getPort, Partner::setPortno);
                    mapper.map(HttpPartnerBase::getUri, Partner::setUri);
                    mapper.map(HttpPartnerBase::getUser, Partner::setHttpuser);
                    // Only a non-null password is copied, so a request without one keeps the
                    // stored password.
                    mapper.when(Conditions.isNotNull()).map(HttpPartnerBase::getPassword, Partner::setHttppasswd);

                    mapper.map(PartnerBase::getEmailOperatorSend, Partner::setEmailOSnd);
                    mapper.map(PartnerBase::getEmailOperatorReceive, Partner::setEmailORcv);
                    mapper.map(PartnerBase::getEmailOperatorMdn, Partner::setEmailOMdnTO);
                    mapper.map(PartnerBase::getEmailOperatorDryRun, Partner::setEmailDryRun);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getSsl, Partner::setUsessl);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getMultipartFormData, Partner::setFormdata);

                    mapper.using(context -> booleanToInt(context.getSource()))
                            .map(HttpPartnerBase::getForceSingleFile, Partner::setForceSingleFile);

                });
    }

    /**
     * Turns an AckMode into its stored code: NONE 0, SYNC 1, ASYNC 2, MAIL 3, the inverse of
     * mapAckMode(Integer) for codes 0 to 3. The argument must not be null; callers pass it through
     * Optional first. A new AckMode constant makes this switch expression fail to compile until a
     * case is added.
     */
    private int mapAckMode(PartnerGetResponse.AckMode ackMode) {
        return switch (ackMode) {
            case NONE -> 0;
            case SYNC -> 1;
            case ASYNC -> 2;
            case MAIL -> 3;
        };
    }

    /**
     * Turns a stored code into an AckMode: null reads as NONE, 0 to 3 map one to one, and any
     * other code returns null. For example, 2 gives ASYNC and 7 gives null, which the
     * Optional-based callers turn into NONE.
     */
    private PartnerGetResponse.AckMode mapAckMode(Integer ackMode) {
        if (ackMode != null) {
            return switch (ackMode) {
                case 0 -> PartnerGetResponse.AckMode.NONE;
                case 1 -> PartnerGetResponse.AckMode.SYNC;
                case 2 -> PartnerGetResponse.AckMode.ASYNC;
                case 3 -> PartnerGetResponse.AckMode.MAIL;
                default -> null;
            };
        } else {
            return PartnerGetResponse.AckMode.NONE;
        }
    }

    /**
     * Turns a stored flag into a boolean: true only for an Integer equal to 1, and false for 0, 2,
     * null or a non-Integer source. For example, autoack 1 gives true and 2 gives false.
     */
    private boolean intToBoolean(Object source) {
        if (source instanceof Integer) {
            return ((Integer) source) == 1;
        }
        return false;
    }

    /**
     * Turns a requested flag into a stored int: TRUE gives 1, while FALSE, null or a non-Boolean
     * give 0, so an omitted flag stores 0.
     */
    private int booleanToInt(Object source) {
        if (source instanceof Boolean) {
            return Boolean.TRUE.equals((Boolean) source) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Turns a stored code into a Status: null reads as INACTIVE, 0 as INACTIVE, 1 as BOTH, 2 as
     * SEND and 3 as RECEIVE. Any other code returns null, and the response mappings pass that null
     * on unchanged.
     */
    @Nullable
    private PartnerGetResponse.Status mapStatus(Integer status) {
        if (status != null) {
            return switch (status) {
                case 0 -> PartnerGetResponse.Status.INACTIVE;
                case 1 -> PartnerGetResponse.Status.BOTH;
                case 2 -> PartnerGetResponse.Status.SEND;
                case 3 -> PartnerGetResponse.Status.RECEIVE;
                default -> null;
            };
        } else {
            return PartnerGetResponse.Status.INACTIVE;
        }
    }

    /**
     * Inverse of the Integer overload for codes 0 to 3. A null status stores 0, the same code as
     * INACTIVE. With no default branch, a new Status constant needs a case before this compiles.
     */
    private int mapStatus(PartnerGetResponse.Status status) {
        if (status != null) {
            return switch (status) {
                case INACTIVE -> 0;
                case BOTH -> 1;
                case SEND -> 2;
                case RECEIVE -> 3;
            };
        } else {
            return 0;
        }
    }

    /**
     * Adapts a list of interface names to InterfaceUsage for Partner.setInterfaceUsage. Each
     * getter answers 1 when its exact name is in the list and 0 otherwise. The names match the
     * strings mapInterfaces produces, so an interfaces list from a response can be sent back
     * unchanged. For example, ["secondary", "primary.rest"] gives 0, 1, 1, 0, 0, 0 for primary,
     * secondary, primary.rest, secondary.rest, tertiary.rest and quaternary.rest; unknown names
     * are ignored.
     */
    private record ListBasedInterfaceUsage(List<String> interfaces) implements InterfaceUsage {

        @Override
        public int getPrimaryInterfaceUsed() {
            // contains compares whole elements with equals, so "primary.rest" in the list does not
            // count as "primary".
            return interfaces.contains("primary") ? 1 : 0;
        }

        @Override
        public int getSecondaryInterfaceUsed() {
            return interfaces.contains("secondary") ? 1 : 0;
        }

        @Override
        public int getPrimaryRestInterfaceUsed() {
            return interfaces.contains("primary.rest") ? 1 : 0;
        }

        @Override
        public int getSecondaryRestInterfaceUsed() {
            return interfaces.contains("secondary.rest") ? 1 : 0;
        }

        @Override
        public int getTertiaryRestInterfaceUsed() {
            return interfaces.contains("tertiary.rest") ? 1 : 0;
        }

        @Override
        public int getQuaternaryRestInterfaceUsed() {
            return interfaces.contains("quaternary.rest") ? 1 : 0;
        }
    }

    /**
     * Collects the names of interfaces whose flag is exactly 1, in the fixed order primary,
     * secondary, primary.rest, secondary.rest, tertiary.rest, quaternary.rest. A source that is
     * not a Partner yields an empty list. For example, flags 1, 0, 0, 1, 0, 0 give ["primary",
     * "secondary.rest"].
     */
    @Nonnull
    private List<String> mapInterfaces(Object source) {
        List<String> interfaces = new ArrayList<>();
        // The parameter is Object because ModelMapper's context source is untyped. The response
        // mappings pass the whole Partner, which this pattern binds.
        if (source instanceof Partner partner) {
            if (partner.getPrimaryInterfaceUsed() == 1) {
                interfaces.add("primary");
            }
            if (partner.getSecondaryInterfaceUsed() == 1) {
                interfaces.add("secondary");
            }
            // A flag value of 2 or more is not listed, since each check tests for 1 exactly.
            if (partner.getPrimaryRestInterfaceUsed() == 1) {
                interfaces.add("primary.rest");
            }
            if (partner.getSecondaryRestInterfaceUsed() == 1) {
                interfaces.add("secondary.rest");
            }
            if (partner.getTertiaryRestInterfaceUsed() == 1) {
                interfaces.add("tertiary.rest");
            }
            if (partner.getQuaternaryRestInterfaceUsed() == 1) {
                interfaces.add("quaternary.rest");
            }
        }
        return interfaces;
    }
}
