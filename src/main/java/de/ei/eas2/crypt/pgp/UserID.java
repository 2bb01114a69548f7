package de.ei.eas2.crypt.pgp;

import java.util.Iterator;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class UserID {

    private String id = null;
    private String name = null;
    private String completeId = null;

    public UserID(String uid) throws AddressException {
        extractCoreId(uid);
    }

    /**
     * Uses only the first user ID from the iterator; an empty iterator raises AddressException.
     */
    protected UserID(Iterator<?> uids) throws AddressException {
        if (uids.hasNext()) {
            extractCoreId((String) uids.next());
        } else {
            throw new AddressException("uid not found");
        }
    }

    private void extractCoreId(String uid) throws AddressException {
        InternetAddress iaUid = new InternetAddress(uid);
        id = iaUid.getAddress();
        name = iaUid.getPersonal();
        if (!id.equals(uid)) {
            completeId = uid;
        }
    }

    public String getCompleteUserId() {
        return completeId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        UserID uid = (UserID) o;
        return id.equals(uid.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
