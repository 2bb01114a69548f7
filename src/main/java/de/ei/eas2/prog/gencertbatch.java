/*
 * Builds a JKS keystore of test key entries whose validity windows lie at graded distances from
 * the current day, then writes it to /tmp/eas2.ks. main registers the BouncyCastle provider,
 * creates an empty store, fills it from the two factory methods and stores it. Each factory
 * returns an X509CertPlus whose alias, key and chain become one key entry.
 */
package de.ei.eas2.prog;

import de.ei.eas2.crypt.X509CertPlus;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class gencertbatch {

	private static final String ALGORITHM = "SHA1WithRSAEncryption";
	
	public static void main(String[] args) throws Exception {
		
		Security.addProvider(new BouncyCastleProvider());

		String password 			= "eas2pw"; 
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, password.toCharArray());
		// Counts down from 32 to -2, giving 35 entries; negative values give certificates that
		// have already expired, e.g. i = -2 yields alias expiresIn-2, whose end lies two days
		// back.
		for (int i = 32; i > -3; i--) {
			X509CertPlus cp = makeKeyThatExpiresIn(i);
			ks.setKeyEntry(cp.getAlias(), cp.getKey(), password.toCharArray(), cp.getChain());
		}
		// Eight entries, from becoming valid in 5 days down to having been valid for 2 days.
		for (int i = 5; i > -3; i--) {
			X509CertPlus cp = makeKeyThatBecomesValidIn(i);
			ks.setKeyEntry(cp.getAlias(), cp.getKey(), password.toCharArray(), cp.getChain());
		}
		
		// Every entry and the store itself share the one password declared above.
		ks.store(new FileOutputStream("/tmp/eas2.ks"), password.toCharArray());
		
	}	
	
	private static X509CertPlus makeKeyThatExpiresIn(final int days) throws Exception {
		
		String alias 	= "expiresIn"+days; 
		String dn		= "CN="+alias;
		int keyLen 	= 1024;
		// The start date is fixed, so only the end moves with days: it is the current date and
		// time shifted by days through Calendar.add.
		GregorianCalendar cal = new GregorianCalendar(2014, Calendar.FEBRUARY, 1);
		Date validFrom 	= new Date(cal.getTimeInMillis());
		cal = new GregorianCalendar();
		cal.add(Calendar.DATE,days);
		Date validTo 	= new Date(cal.getTimeInMillis());    
	    
	    return new X509CertPlus(alias, ALGORITHM, dn, keyLen, validFrom, validTo);
	    
	}
	
	private static X509CertPlus makeKeyThatBecomesValidIn(final int days) throws Exception {
		
		String alias 	= "becomesValidIn"+days; 
		String dn		= "CN="+alias;
		int keyLen 	= 1024;
		// Mirrors makeKeyThatExpiresIn: here the end date is fixed and the start is now plus days.
		GregorianCalendar cal = new GregorianCalendar(2084, Calendar.FEBRUARY, 1);
		Date validTo 	= new Date(cal.getTimeInMillis());
		cal = new GregorianCalendar();
		cal.add(Calendar.DATE,days);
		Date validFrom 	= new Date(cal.getTimeInMillis());    
	    
	    return new X509CertPlus(alias, ALGORITHM, dn, keyLen, validFrom, validTo);
	    
	}
	
}
