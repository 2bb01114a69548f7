/*
 * Holds the application name, version, revision and build date, read once at class load from the
 * application info for "eas2", with "devel" or the current time used when a value is missing.
 */
package de.ei.eas2.common;

import de.ei.commons.util.ConstantsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Constants - Application Informations
 */
public class Constants  {

	/**
	 * df and APP_INFO must stay declared above the constants, because static fields are set in
	 * textual order and the constants below read both.
	 */
	private final static SimpleDateFormat df=new SimpleDateFormat();
	private static final ConstantsHelper.AppInfo APP_INFO = ConstantsHelper.getAppInfo("eas2");

  public static final String APP_NAME = "EAS2";
  public static final String APP_VERSION = (APP_INFO.getVersion()==null)?"devel":APP_INFO.getVersion();
  /**
   * Only the first 8 characters of the revision are kept.
   */
  public static final String APP_REVISION = (APP_INFO.getRevision()==null)?"devel":Helper.leftstring(APP_INFO.getRevision(),8);
  public static final String APP_DATE = (APP_INFO.getScmDate()==null)?df.format(new Date()):APP_INFO.getScmDate();
}
