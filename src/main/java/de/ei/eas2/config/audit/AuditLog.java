/*
 * Records changes and deletions of Auditable objects with JaVers in a MySQL-dialect SQL repository
 * and renders the stored history as text with <br> line breaks. One lazily created instance is
 * shared. registerConnectionProvider must be called before the first getInstance, and the classes
 * must be registered in AuditableClasses by then too. Without a provider the instance has no
 * JaVers, so logging calls do nothing and the formatting calls return a MySQL-only notice. Each
 * commit carries the caller's logical id as the LOGICAL_ID property, which the formatters read
 * back for each snapshot header.
 */
package de.ei.eas2.config.audit;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

import org.javers.common.exception.JaversException;
import org.javers.common.string.PrettyValuePrinter;
import org.javers.core.Changes;
import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.commit.CommitId;
import org.javers.core.commit.CommitMetadata;
import org.javers.core.diff.Change;
import org.javers.core.metamodel.clazz.EntityDefinition;
import org.javers.core.metamodel.object.CdoSnapshot;
import org.javers.core.metamodel.object.GlobalId;
import org.javers.core.metamodel.type.EntityType;
import org.javers.repository.jql.QueryBuilder;
import org.javers.repository.sql.ConnectionProvider;
import org.javers.repository.sql.DialectName;
import org.javers.repository.sql.JaversSqlRepository;
import org.javers.repository.sql.SqlRepositoryBuilder;

public class AuditLog {

    private static AuditLog auditLog = null;
    /**
     * Read only by the constructor, so registering a provider after the instance exists has no
     * effect on it.
     */
    private static ConnectionProvider connectionProvider = null;
    /**
     * Stays null when no provider was registered; every public method except
     * populateAuditLogWithInitialStatus checks this first.
     */
    private Javers javers = null;

    public static void registerConnectionProvider(ConnectionProvider provider) {
        connectionProvider = provider;
    }

    public static AuditLog getInstance() {
        if (auditLog == null) {
            auditLog = new AuditLog();
        }
        return auditLog;
    }

    @SuppressWarnings("unchecked")
    private AuditLog() {
        if (connectionProvider == null) {
            return;
        }
        final JaversBuilder jb = JaversBuilder.javers();
        // Each registered class becomes a JaVers entity identified by its id property, and its
        // listed exclusions are ignored when comparing snapshots.
        for (final Class<? extends Auditable> clazz : AuditableClasses.getAuditableClasses()) {
            jb.registerEntity(
                new EntityDefinition(clazz, "id", AuditableClasses.getExclusionsForClass(clazz)));
        }
        JaversSqlRepository sqlRepository = SqlRepositoryBuilder
            .sqlRepository()
            .withConnectionProvider(connectionProvider)
            .withDialect(DialectName.MYSQL)
            .build();
        jb.registerJaversRepository(sqlRepository);
        this.javers = jb.build();
    }

    public void logChangedObject(final String user, final Auditable changedObject, final String logicalId) {
        if (this.javers == null) {
            return;
        }
        // JaVers failures are printed to standard error and swallowed, so a failing audit never
        // interrupts the caller's change.
        try {
            this.javers.commit(user, changedObject, makeProperties(logicalId));
        }
        catch (JaversException e) {
            System.err.println(e.getMessage());
        }
    }

    public void logDeletedObject(final String user, final Auditable deletedObject, final String logicalId) {
        if (this.javers == null) {
            return;
        }
        try {
            // A shallow delete records the object itself as deleted without following its
            // references.
            this.javers.commitShallowDelete(user, deletedObject, makeProperties(logicalId));
        }
        catch (JaversException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * A new map is built for every commit and holds only LOGICAL_ID; makeHeaderLineForSnapshot
     * reads that key back.
     */
    private HashMap<String, String> makeProperties(final String logicalId) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("LOGICAL_ID", logicalId);
        return properties;
    }

    public String getFormattedAuditLog() {
        if (this.javers == null) {
            return "Audit log is supported for MySQL only!";
        }
        String formattedAuditLog = "";
        // The query covers snapshots of any type, at most 250 of them. Each snapshot appends its
        // own block to the result.
        List<CdoSnapshot> snapshots = this.javers.findSnapshots(QueryBuilder.anyDomainObject().limit(250).build());
        for (CdoSnapshot snapshot : snapshots) {
            formattedAuditLog += getFormattedAuditLogForSnapshot(snapshot);
        }
        return formattedAuditLog;
    }

    public String getFormattedAuditLogForObjectId(final Object id, final Class<?> clazz) {
        if (this.javers == null) {
            return "Audit log is supported for MySQL only!";
        }
        String formattedAuditLog = "";
        // withChildValueObjects also returns snapshots of value objects owned by the entity, and
        // they are formatted the same way.
        List<CdoSnapshot> snapshots = this.javers.findSnapshots(
            QueryBuilder.byInstanceId(id, clazz).withChildValueObjects().build());
        for (CdoSnapshot snapshot : snapshots) {
            formattedAuditLog += getFormattedAuditLogForSnapshot(snapshot);
        }
        return formattedAuditLog;
    }

    private String getFormattedAuditLogForSnapshot(final CdoSnapshot snapshot) {
        // Checks run in this order: a deletion block first, then a creation block, and otherwise
        // an update block listing the changes.
        if (snapshot.isTerminal()) {
            return getFormattedAuditLogForTerminalSnapshot(snapshot);
        }
        if (snapshot.isInitial()) {
            return getFormattedAuditLogForInitialSnapshot(snapshot);
        }
        return getFormattedAuditLogForNormalSnapshot(snapshot);
    }

    private String getFormattedAuditLogForNormalSnapshot(final CdoSnapshot snapshot) {
        String formattedAuditLog = makeHeaderLineForSnapshot(snapshot);
        formattedAuditLog += getFormattedAuditLogForChanges(snapshot.getCommitId(), snapshot.getGlobalId());
        formattedAuditLog += "<br>";
        return formattedAuditLog;
    }

    private String getFormattedAuditLogForInitialSnapshot(final CdoSnapshot snapshot) {
        String formattedAuditLog = makeHeaderLineForSnapshot(snapshot);
        // The created marker is written only for entities; value object snapshots get the header
        // and their changes only.
        if (snapshot.getManagedType() instanceof EntityType) {
            formattedAuditLog += "    == record created ==<br>";
        }
        // One commit can touch several objects, so only changes affecting this snapshot's own
        // object are printed.
        Changes changes = this.javers.findChanges(
            QueryBuilder.anyDomainObject().withCommitId(snapshot.getCommitId()).build());
        for (Change change : changes) {
            if (change.getAffectedGlobalId().equals(snapshot.getGlobalId())) {
                formattedAuditLog += getFormattedAuditLogForChange(change);
            }
        }
        return formattedAuditLog + "<br>";
    }

    private String getFormattedAuditLogForTerminalSnapshot(final CdoSnapshot snapshot) {
        String formattedAuditLog = makeHeaderLineForSnapshot(snapshot);
        formattedAuditLog += "    == record deleted ==<br><br>";
        return formattedAuditLog;
    }

    private String makeHeaderLineForSnapshot(final CdoSnapshot snapshot) {
        // Commits made without the LOGICAL_ID property give null here, which String.valueOf prints
        // as "null".
        String logicalId = snapshot.getCommitMetadata().getProperties().get("LOGICAL_ID");
        String header = getBaseTypeName(snapshot.getGlobalId().getTypeName());
        header += " '" + escapeHtml(String.valueOf(logicalId)) + "': ";
        CommitMetadata metadata = snapshot.getCommitMetadata();
        header += String.valueOf(metadata.getCommitDate()) + " ("
            + escapeHtml(String.valueOf(metadata.getAuthor())) + "):<br>";
        return header;
    }

    private String getFormattedAuditLogForChanges(final CommitId commitId, final GlobalId globalId) {
        String formattedAuditLog = "";
        Changes changes = this.javers.findChanges(QueryBuilder.anyDomainObject().withCommitId(commitId).build());
        for (Change change : changes) {
            if (change.getAffectedGlobalId().equals(globalId)) {
                formattedAuditLog += getFormattedAuditLogForChange(change);
            }
        }
        return formattedAuditLog;
    }

    private String getFormattedAuditLogForChange(final Change change) {
        // Literal <br> and <tab> in the change text first become the two-character escapes \n and
        // \t so they are not mistaken for markup. The text is then HTML-escaped. After that, real
        // newlines become <br> plus a four-space indent, and real tabs become \t. Example: "a\nb"
        // renders as "    a<br>    b<br>".
        return ("    " + escapeHtml(change.prettyPrint(PrettyValuePrinter.getDefault())
            .replace("<br>", "\\n")
            .replace("<tab>", "\\t"))
            .replace("\n", "<br>    ").replace("\t", "\\t") + "<br>");
    }

    private static String escapeHtml(final String text) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Commits the current state of every record of each registered class under the author
     * --init--, creating a baseline that later changes are compared against. A throwaway instance
     * built with the public no-argument constructor is used only to call getAllRecordsInDatabase.
     * Classes that cannot be built that way are skipped silently.
     */
    public void populateAuditLogWithInitialStatus() {
        for (final Class<? extends Auditable> clazz : AuditableClasses.getAuditableClasses()) {
            try {
                final Auditable object = clazz.getConstructor().newInstance();
                object.getAllRecordsInDatabase().forEach(o -> logChangedObject("--init--", o, o.getLocalId()));
            }
            catch (final InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                // classes that cannot be instantiated are skipped
            }
        }
    }

    /**
     * Keeps the part after the last dot, so de.ei.Foo becomes Foo; a name without dots is returned
     * whole.
     */
    private String getBaseTypeName(String completeTypeName) {
        String[] components = completeTypeName.split("\\.");
        return components[components.length - 1];
    }
}
