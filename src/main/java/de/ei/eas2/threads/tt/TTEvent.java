/*
 * Base type for tracking events, which are flat JSON documents describing one transaction. The
 * two-argument constructor copies transaction and partner data into string fields and shared
 * generic attributes. Each subclass then adds its type and extra attributes and must finish by
 * calling prepareJSON, which writes every non-null field, plus the attributes object when present,
 * into a cached JSON string and a short toString label. Only the cached strings and the suppress
 * flag are non-transient, so a serialized event keeps its rendered JSON but not its building
 * blocks. Static interface labels are rebuilt from PropertyReader by every constructor and shared
 * by all instances.
 */
package de.ei.eas2.threads.tt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

public abstract class TTEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    //-----------------------------------------------------------------------------------------------------------------
    private transient ObjectNode event;

    /**
     * Top-level event values, all held as strings; a null value is left out of the JSON instead of
     * being written as null.
     */
    private transient String application;
    private transient String context;
    private transient String customerId;
    private transient String direction;
    private transient String extDocId;
    private transient String extOrgDocId;
    private transient String insert;
    private transient String error;
    private transient String messageId;
    private transient String module;
    private transient String partnerName;
    private transient String partnerFrom;
    private transient String partnerTo;
    private transient String sysId;
    private transient String taId;
    private transient String dryRun;
    private transient String type;
    private transient String vname;
    private transient String processingTime;
    /**
     * Created lazily by the first accepted generic attribute, so it stays null and the
     * "attributes" key is omitted when nothing was added.
     */
    private transient ObjectNode attributes;
    //-----------------------------------------------------------------------------------------------------------------
    private String shortStringRepresentation;
    private String completeJsonRepresentation;
    /**
     * When set through suppress(), TTEventTransmitter skips the network call and still reports
     * success.
     */
    private boolean suppress = false;

    //=================================================================================================================
    protected void setInsertFlag(boolean flag) {
        // Stored as "true" or "false"; insert stays null, and is omitted, for subclasses that
        // never call this.
        insert = flag ? "true" : "false";
    }

    //=================================================================================================================
    protected void setType(String type) {
        this.type = type;
    }

    //=================================================================================================================
    protected void addGenericAttribute(String key, String value) {

        // Null or blank values are dropped before the attributes node is created, so a blank-only
        // event gets no "attributes" key; a repeated key overwrites the earlier value.
        if ((value == null) || value.isBlank()) {
            return;
        } else if (null == attributes) {
            attributes = new ObjectMapper().createObjectNode();
        }

        attributes.put(key, value);
    } // addGenericAttribute

    //=================================================================================================================
    protected void addGenericAttribute(String key, int value) {
        // Zero counts as absent: 8080 is stored as "8080", while 0 adds nothing.
        if (value == 0) {
            return;
        }
        addGenericAttribute(key, String.valueOf(value));
    } // addGenericAttribute

    //=================================================================================================================
    protected void addGenericAttribute(String key, JsonNode node) {
        // A non-null node is always attached, even an empty one, so a section with no accepted
        // entries still appears as {} or [].
        if (node == null) {
            return;
        } else if (null == attributes) {
            attributes = new ObjectMapper().createObjectNode();
        }

        attributes.set(key, node);
    }

    //=================================================================================================================
    protected void addGenericAttribute(ObjectNode node, String key, String value) {

        // Writes into the caller's node instead of the shared attributes object, using the same
        // null or blank rule; node must not be null.
        if ((value == null) || value.isBlank()) {
            return;
        }
        node.put(key, value);
    }

    //=================================================================================================================
    protected void addGenericAttribute(ObjectNode node, String key, int value) {
        if (value == 0) {
            return;
        }
        // Zero is skipped and other values are stored as strings, matching the top-level int
        // overload.
        node.put(key, String.valueOf(value));
    }

    //=================================================================================================================
    protected void addGenericAttributeIntAsBoolean(ObjectNode node, String key, int nr) {
        // Unlike the other helpers, this always writes a value: 0 becomes "false" and any other
        // number, for example 2 or -1, becomes "true".
        node.put(key, (nr == 0) ? "false" : "true");
    }

    //-----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================
    public TTEvent() {
        // Only refreshes the shared interface labels; context, module, sysId and the transaction
        // fields stay null unless a subclass fills them.
        primaryInterface = "primary";
        if (PropertyReader.getPrimaryInterfaceName() != null) {
            // A configured name is added in brackets: a primary name "A" gives the label "primary
            // (A)", and without a name the label stays "primary".
            primaryInterface += " (" + PropertyReader.getPrimaryInterfaceName() + ")";
        }

        secondaryInterface = "secondary";
        if (PropertyReader.getSecondaryInterfaceName() != null) {
            secondaryInterface += " (" + PropertyReader.getSecondaryInterfaceName() + ")";
        }

        primaryRestInterface = "primary REST";
        if (PropertyReader.getPrimaryRestInterfaceName() != null) {
            primaryRestInterface += " (" + PropertyReader.getPrimaryRestInterfaceName() + ")";
        }

        secondaryRestInterface = "secondary REST";
        if (PropertyReader.getSecondaryRestInterfaceName() != null) {
            secondaryRestInterface += " (" + PropertyReader.getSecondaryRestInterfaceName() + ")";
        }

        tertiaryRestInterface = "tertiary REST";
        if (PropertyReader.getTertiaryRestInterfaceName() != null) {
            tertiaryRestInterface += " (" + PropertyReader.getTertiaryRestInterfaceName() + ")";
        }

        quaternaryRestInterface = "quaternary REST";
        if (PropertyReader.getQuaternaryRestInterfaceName() != null) {
            quaternaryRestInterface += " (" + PropertyReader.getQuaternaryRestInterfaceName() + ")";
        }
    }

    //=================================================================================================================
    public TTEvent(Transaction t, Partner p) {
        // Same label refresh as the no-argument constructor, so every new event sees the current
        // interface names.
        primaryInterface = "primary";
        if (PropertyReader.getPrimaryInterfaceName() != null) {
            primaryInterface += " (" + PropertyReader.getPrimaryInterfaceName() + ")";
        }

        secondaryInterface = "secondary";
        if (PropertyReader.getSecondaryInterfaceName() != null) {
            secondaryInterface += " (" + PropertyReader.getSecondaryInterfaceName() + ")";
        }

        primaryRestInterface = "primary REST";
        if (PropertyReader.getPrimaryRestInterfaceName() != null) {
            primaryRestInterface += " (" + PropertyReader.getPrimaryRestInterfaceName() + ")";
        }

        secondaryRestInterface = "secondary REST";
        if (PropertyReader.getSecondaryRestInterfaceName() != null) {
            secondaryRestInterface += " (" + PropertyReader.getSecondaryRestInterfaceName() + ")";
        }

        tertiaryRestInterface = "tertiary REST";
        if (PropertyReader.getTertiaryRestInterfaceName() != null) {
            tertiaryRestInterface += " (" + PropertyReader.getTertiaryRestInterfaceName() + ")";
        }

        quaternaryRestInterface = "quaternary REST";
        if (PropertyReader.getQuaternaryRestInterfaceName() != null) {
            quaternaryRestInterface += " (" + PropertyReader.getQuaternaryRestInterfaceName() + ")";
        }

        setConstantValues();

        // application stays null here, so prepareJSON leaves it out.
        application = null;

        // Without a partner, customerId stays null and is not emitted.
        if (p != null) {
            customerId = p.getCustNo();
        }

        // A null transaction leaves every transaction-derived field null, including
        // processingTime, so only the constant values and later subclass data reach the JSON.
        if (t != null) {
            direction = t.getDir();

            extDocId = t.getDocid();
            extOrgDocId = t.getOrgDocid();

            // Numeric flags become strings: error 0 gives "false", and any non-zero code gives
            // "true"; dryRun follows the same rule.
            error = "false";
            if (t.getError() != 0) {
                error = "true";
            }

            dryRun = "false";
            if (t.getDryrun() != 0) {
                dryRun = "true";
            }

            messageId = t.getMsgid();

            partnerName = t.getPid();

            // When direction equals "S", our own id is partnerFrom; any other value, including
            // null, puts the partner's id in partnerFrom.
            if ("S".equals(direction)) {
                partnerFrom = t.getMyid();
                partnerTo = t.getHisid();
            } else {
                partnerFrom = t.getHisid();
                partnerTo = t.getMyid();
            }

            // The numeric id as a decimal string, also used for the toString label, for example id
            // 42 gives "TT(42)".
            taId = Long.toString(t.getId());

            vname = t.getAs2Name();

            // add additional transaction information as generic attributes
            addGenericAttribute("EAS2_DESCRIPTION", t.getDescr());

            addGenericAttribute("EAS2_TRANSACTION_SUBJECT", t.getSubject());

            // Capture time of the event, converted to UTC, so the ISO string ends in "Z" whatever
            // the server's zone.
            ZonedDateTime zdt = ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC);
            processingTime = zdt.toString();

            // Mail fields go through the generic-attribute path, so null or blank addresses are
            // simply left out.
            addMailAddressesAsGenericAttributes(t);
        }
    } // constructor

    //=================================================================================================================
    private void addMailAddressesAsGenericAttributes(Transaction t) {
        addGenericAttribute("EAS2_MAIL_CC", t.getM_ccadr());
        addGenericAttribute("EAS2_MAIL_BCC", t.getM_bccadr());
        addGenericAttribute("EAS2_MAIL_REPLY_TO", t.getM_reply());
    }

    //=================================================================================================================
    protected void addConnectionParametersAsGenericAttributes(Transaction t) {
        // Each sub-value is skipped when null, blank or a zero port, but the node is always
        // attached, so a transaction without connection data yields an empty
        // EAS2_CONNECTION_PARAMETERS object.
        ObjectNode connPars = new ObjectMapper().createObjectNode();

        addGenericAttribute(connPars, "EAS2_REMOTE_HOST", t.getServer());
        addGenericAttribute(connPars, "EAS2_REMOTE_PORT", t.getPortno());
        addGenericAttribute(connPars, "EAS2_REMOTE_URI", t.getUri());
        addGenericAttribute(connPars, "EAS2_MAIL_SERVER", t.getMailsrv());

        addGenericAttribute("EAS2_CONNECTION_PARAMETERS", connPars);
    }

    //-----------------------------------------------------------------------------------------------------------------
    private static String primaryInterface = null;
    private static String secondaryInterface = null;
    private static String primaryRestInterface = null;
    private static String secondaryRestInterface = null;
    private static String tertiaryRestInterface = null;
    private static String quaternaryRestInterface = null;

    protected void addInterfaceUsageAsGenericAttributes(Transaction t) {

        // Collects the labels of interfaces whose usage counter is above zero; the array is
        // attached even when empty.
        ArrayNode interfaceUsage = new ObjectMapper().createArrayNode();

        addInterfaceUsageForInterface(interfaceUsage, primaryInterface, t.getPrimaryInterfaceUsed());
        addInterfaceUsageForInterface(interfaceUsage, secondaryInterface, t.getSecondaryInterfaceUsed());

        addInterfaceUsageForInterface(interfaceUsage, primaryRestInterface, t.getPrimaryRestInterfaceUsed());
        addInterfaceUsageForInterface(interfaceUsage, secondaryRestInterface, t.getSecondaryRestInterfaceUsed());
        addInterfaceUsageForInterface(interfaceUsage, tertiaryRestInterface, t.getTertiaryRestInterfaceUsed());
        addInterfaceUsageForInterface(interfaceUsage, quaternaryRestInterface, t.getQuaternaryRestInterfaceUsed());

        addGenericAttribute("EAS2_INTERFACE_USAGE", interfaceUsage);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================
    private void addInterfaceUsageForInterface(ArrayNode usage, String name, int isUsed) {
        // Zero and negative counters both count as unused.
        if (isUsed > 0) {
            usage.add(name);
        }
    } // addInterfaceUsageForInterface

    //=================================================================================================================
    protected void addCryptSettingsAsGenericAttributes(Partner p) {
        // Without a partner there is no cryptography section at all.
        if (p == null) {
            return;
        }

        ObjectNode cryptSettings = new ObjectMapper().createObjectNode();

        // These three flags are always written, as "true" or "false", even when a feature is off.
        addGenericAttributeIntAsBoolean(cryptSettings, "EAS2_ENCRYPT_MESSAGES", p.getEncrypt());
        addGenericAttributeIntAsBoolean(cryptSettings, "EAS2_SIGN_MESSAGES",    p.getSign());
        addGenericAttributeIntAsBoolean(cryptSettings, "EAS2_COMPRESS_MESSAGES", p.getCompress());

        // The first alias goes under the plain key and later ones are numbered from 2: aliases [a,
        // b, c] give EAS2_THEIR_PUBLIC_KEY=a, EAS2_THEIR_PUBLIC_KEY_2=b and
        // EAS2_THEIR_PUBLIC_KEY_3=c; blank aliases are dropped without renumbering.
        List<String> publicCertAliases = CertService.getVerifySignatureCertificateAliases(p);
        if (publicCertAliases.size() > 0) {
            addGenericAttribute(cryptSettings, "EAS2_THEIR_PUBLIC_KEY", publicCertAliases.get(0));
        }
        if (publicCertAliases.size() > 1) {
            for (int i = 1; i < publicCertAliases.size(); i++) {
                addGenericAttribute(cryptSettings, "EAS2_THEIR_PUBLIC_KEY_"+(i+1), publicCertAliases.get(i));
            }
        }
        // Decryption aliases follow the same numbering scheme under the EAS2_OUR_PRIVATE_KEY
        // prefix.
        List<String> privateCertAliases = CertService.getDecryptionCertificateAliases(p);
        if (privateCertAliases.size() > 0) {
            addGenericAttribute(cryptSettings, "EAS2_OUR_PRIVATE_KEY", privateCertAliases.get(0));
        }
        if (privateCertAliases.size() > 1) {
            for (int i = 1; i < privateCertAliases.size(); i++) {
                addGenericAttribute(cryptSettings, "EAS2_OUR_PRIVATE_KEY_" + (i + 1), privateCertAliases.get(i));
            }
        }

        // The algorithm names are only reported for features that are switched on, so a disabled
        // cipher leaves no stale algorithm entry.
        if (p.getEncrypt() != 0) {
            addGenericAttribute(cryptSettings, "EAS2_ENCRYPTION_ALGORITHM", p.getCipher());
        }
        if (p.getSign() != 0) {
            addGenericAttribute(cryptSettings, "EAS2_SIGNATURE_ALGORITHM", p.getSignAlgo());
        }

        addGenericAttribute("EAS2_CRYPTOGRAPHY_SETTINGS", cryptSettings);
    } // addCryptSettingsAsGenericAttributes

    //=================================================================================================================
    private void setConstantValues() {
        // Falls back to "EDI" when no context is configured; sysId has no fallback and is omitted
        // when null.
        context = PropertyReader.getTtContext();

        if (context == null) {
            context = "EDI";
        }

        module = "EAS2";

        sysId = PropertyReader.getDocIdSysId();
    } // setConstantValues

    //=================================================================================================================
    protected String asJSON() {
        // Returns the string cached by the most recent prepareJSON call; changes made to fields
        // afterwards are not visible until prepareJSON runs again.
        assert completeJsonRepresentation != null : "prepareJSON was not called - check all derived classes!";
        return completeJsonRepresentation;
    }

    //=================================================================================================================
    protected void prepareJSON() {
        // A fresh node on every call lets subclasses change fields and render again, as the
        // dry-run event does with the insert flag.
        event = new ObjectMapper().createObjectNode();

        addEventAttribute("application", application);
        addEventAttribute("context", context);
        addEventAttribute("customerId", customerId);
        addEventAttribute("direction", direction);
        addEventAttribute("extDocId", extDocId);
        addEventAttribute("extOrgDocId", extOrgDocId);
        addEventAttribute("insert", insert);
        addEventAttribute("error", error);
        addEventAttribute("messageId", messageId);
        addEventAttribute("module", module);
        addEventAttribute("partnerName", partnerName);
        addEventAttribute("partnerFrom", partnerFrom);
        addEventAttribute("partnerTo", partnerTo);
        addEventAttribute("sysId", sysId);
        addEventAttribute("taId", taId);
        addEventAttribute("dryRun", dryRun);
        addEventAttribute("type", type);
        addEventAttribute("vname", vname);
        addEventAttribute("processingTime", processingTime);

        // The attributes node is attached by reference, not copied, and the rendered string is
        // taken right after.
        if (attributes != null) {
            event.set("attributes", attributes);
        }

        // Both representations are fixed at this point, and they are the only content that
        // survives serialization.
        shortStringRepresentation = "TT(" + taId + ")";
        completeJsonRepresentation = event.toString();
    } // prepareJSON

    //=================================================================================================================
    private void addEventAttribute(String name, String value) {
        // Only null is skipped here; unlike the generic helpers, an empty string is still written.
        if (value == null) {
            return;
        }

        event.put(name, value);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //=================================================================================================================
    protected void suppress() {
        // The flag cannot be cleared once set.
        suppress = true;
    }

    //=================================================================================================================
    public boolean shallBeSupressed() {
        return suppress;
    }

    //=================================================================================================================
    @Override
    public String toString() {
        return shortStringRepresentation;
    }

} // class TTEvent
