/*
 * Spring service that lists mail server records, optionally filtered by type. createWhere turns
 * the search request into an SQL condition, and getMailServers passes it to the database and
 * collects every record the iterator yields.
 */
package de.ei.eas2.db;

import de.ei.eas2.api.v2.mailserver.MailServerSearchRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class MailServerService {

    private final Database db = new Database();

    @Nonnull
    public List<MailSrv> getMailServers(@Nullable final MailServerSearchRequest searchRequest) throws SQLException, IOException {
        final String where = createWhere(searchRequest);
        final ArrayList<MailSrv> mailServers = new ArrayList<>();
        try (Database.MailSrvIterator si = db.selectMailSrvs(where)) {
            MailSrv s;
            // A null from next() marks the end of the results; try-with-resources closes the
            // iterator even if next() throws.
            while ((s = si.next()) != null) {
                mailServers.add(s);
            }
        }
        return mailServers;
    }

    @Nonnull
    private String createWhere(@Nullable final MailServerSearchRequest searchRequest) {
        // This always-true condition returns all servers when the request or its type is null, or
        // when the type is neither SMTP nor POP3.
        String where = "1 = 1";
        if (Objects.nonNull(searchRequest) && Objects.nonNull(searchRequest.getType())) {
            where = switch (searchRequest.getType()) {
                // The codes 1 and 2 match MailSrv.TYPE_SMTP and MailSrv.TYPE_POP3.
                case SMTP -> "type = 1";
                case POP3 -> "type = 2";
                default -> "1 = 1";
            };
        }
        return where;
    }

}
