/*
 * Computes a key's expiry date as the base date shifted forward by delta seconds through a
 * GregorianCalendar. For example, a creation time plus 86400 seconds gives the same time one day
 * later.
 */
package de.ei.eas2.crypt.pgp;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ValidDate extends Date {

    public ValidDate(Date base, long delta) {
        GregorianCalendar valDate = new GregorianCalendar();
        valDate.setTime(base);
        valDate.add(Calendar.SECOND, (int) delta);
        setTime(valDate.getTimeInMillis());
    }
}
