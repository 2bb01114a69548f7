/*
 * Serves the list of configured mail servers as JSON under a versioned REST path. A GET request's
 * search criteria go to MailServerService, and each MailSrv record that comes back is turned into
 * a MailServerGetResponse. The turning is done by one ModelMapper that the constructor builds once
 * and every request reuses; its mapping rules are set up in getModelMapper.
 */
package de.ei.eas2.rest.service.v2.mailserver;

import de.ei.eas2.api.v2.mailserver.MailServerGetResponse;
import de.ei.eas2.api.v2.mailserver.MailServerGetResponse.MailServerType;
import de.ei.eas2.api.v2.mailserver.MailServerSearchRequest;
import de.ei.eas2.db.Identifier;
import de.ei.eas2.db.MailServerService;
import de.ei.eas2.db.MailSrv;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.modelmapper.ModelMapper;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(MailServerControllerV2.REST_V2_MAIL_SERVERS)
public class MailServerControllerV2 {

    public static final String REST_V2_MAIL_SERVERS = "/v2" + "/mailServers";

    private final MailServerService mailServerService;
    private final ModelMapper modelMapper;

    public MailServerControllerV2(@Nonnull final MailServerService mailServerService) {
        this.mailServerService = mailServerService;
        // The mapper and its type map are built here once, so each request only runs mappings that
        // are already configured.
        this.modelMapper = getModelMapper();
    }

    /**
     * No binding annotation is on the parameter, so Spring fills the search request from the
     * request's query parameters.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public List<MailServerGetResponse> getServers(@Nonnull final MailServerSearchRequest searchRequest)
            throws SQLException, IOException {
        // Records are mapped one by one and keep the order the service returns them in.
        return mailServerService.getMailServers(searchRequest).stream()
                .map(this::toMailServerGetResponse)
                .collect(Collectors.toList());
    }

    private MailServerGetResponse toMailServerGetResponse(@Nonnull MailSrv mailSrv) {
        return modelMapper.map(mailSrv, MailServerGetResponse.class);
    }

    private ModelMapper getModelMapper() {
        ModelMapper modelMapper = new ModelMapper();

        // MailSrv => MailServerGetResponse
        modelMapper.typeMap(MailSrv.class, MailServerGetResponse.class)
                .addMappings(mapper -> {
                    // The inherited identifier must not feed the response id; skipping it leaves
                    // the sid mapping below as the only source of id.
                    mapper.skip(Identifier::getId, MailServerGetResponse::setId);
                    mapper.map(MailSrv::getSid, MailServerGetResponse::setId);
                    mapper.map(MailSrv::getDescr, MailServerGetResponse::setDescription);
                    mapper.map(MailSrv::getHost, MailServerGetResponse::setHost);
                    mapper.map(MailSrv::getPort, MailServerGetResponse::setPort);
                    // the whole source object is handed to the converter to derive the type
                    mapper.using(ctx -> {
                        MailSrv mailSrv = (MailSrv) ctx.getSource();
                        MailServerType type;
                        switch (mailSrv.getType()) {
                            case MailSrv.TYPE_SMTP -> type = MailServerType.SMTP;
                            case MailSrv.TYPE_POP3 -> type = MailServerType.POP3;
                            default -> type = MailServerType.NONE;
                        }
                        return type;
                    }).map(source -> source, MailServerGetResponse::setType);
                });

        return modelMapper;
    }
}
