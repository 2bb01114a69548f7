/*
 * Picks the CN, O, C and EMAILADDRESS values out of a distinguished name string; other attributes
 * are ignored, and any that are missing stay null.
 */
package de.ei.eas2.crypt;

public class X509DN {
    private String dnCN = null;
    private String dnO = null;
    private String dnC = null;
    private String dnEMAIL = null;

    public X509DN(final String dn) {
        // Splits on commas that have no backslash before them and drops the spaces that follow, so
        // "CN=A\, B, O=X" gives "CN=A\, B" and "O=X". Because each prefix includes the equals
        // sign, "CN=" never matches C and "OU=" never matches O.
        final String[] parts = dn.split("(?<!\\\\),\\s*");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("CN=")) {
                dnCN = parts[i].substring(3);
            }
            if (parts[i].startsWith("O=")) {
                dnO = parts[i].substring(2);
            }
            if (parts[i].startsWith("C=")) {
                dnC = parts[i].substring(2);
            }
            if (parts[i].startsWith("EMAILADDRESS=")) {
                dnEMAIL = parts[i].substring(13);
            }
        }
    }


   public String getDnC() {
       return dnC;
   }

   public String getDnCN() {
       return dnCN;
   }

   public String getDnEMAIL() {
       return dnEMAIL;
   }

   public String getDnO() {
       return dnO;
   }
}
