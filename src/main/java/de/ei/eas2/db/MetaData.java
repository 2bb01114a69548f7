/*
 * Captures the driver and database product identity of a JDBC connection, plus a separately set
 * connection limit, and turns them into a tab-separated dump line and back. The metadata
 * constructor reads the four strings. dumpObject writes them with the limit and a closing "."
 * field, and loadObject reads the first five fields back in the same order.
 */
package de.ei.eas2.db;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MetaData
   extends DbObject
{
   private String driverName = null;
   private String driverVersion = null;
   private String databaseProductName = null;
   private String databaseProductVersion = null;
   /**
    * The metadata constructor leaves this at 0. Only setMaxConcurrentConnections or loadObject
    * change it.
    */
   private int maxConcurrentConnections = 0;

   /**
    * Empty instance that loadObject fills from a dump line.
    */
   public MetaData()
   {
   }

   public MetaData( DatabaseMetaData metaData )
      throws SQLException
   {
      this.driverName = metaData.getDriverName();
      this.driverVersion = metaData.getDriverVersion();
      this.databaseProductName = metaData.getDatabaseProductName();
      this.databaseProductVersion = metaData.getDatabaseProductVersion();

      // make sure the database product version does not contain
      // any newlines.
      this.databaseProductVersion = this.databaseProductVersion.replace('\n', ' ');
   }

   public String getDriverName()
   {
      return this.driverName;
   }

   public String getDriverVersion()
   {
      return this.driverVersion;
   }

   public String getDatabaseProductName()
   {
      return this.databaseProductName;
   }

   public String getDatabaseProductVersion()
   {
      return this.databaseProductVersion;
   }

   public int getMaxConcurrentConnections()
   {
      return this.maxConcurrentConnections;
   }

   public void setMaxConcurrentConnections( int maxConcurrentConnections )
   {
      this.maxConcurrentConnections = maxConcurrentConnections;
   }

   @Override
   public int compareTo( DbObject o )
   {
      // Every MetaData compares equal to any DbObject, so no ordering exists among them.
      return 0;
   }

   @Override
   public String dumpObject()
   {
      // A null string becomes the text "null" through concatenation, e.g.
      // "drv\t1.0\tDB\t12\t0\t.".
      return driverName + "\t"
        + driverVersion + "\t"
        + databaseProductName + "\t"
        + databaseProductVersion + "\t"
        + maxConcurrentConnections + "\t"
        + ".";
   }

   @Override
   public void loadObject( String o )
      throws LoadObjectException
   {
      // A line with fewer than five fields raises ArrayIndexOutOfBoundsException, which is wrapped
      // below.
      String[] fields = o.split("\t");
      try
      {
         int i = 0;
         this.driverName = nullify( fields[i++] );
         this.driverVersion = nullify( fields[i++] );
         this.databaseProductName = nullify( fields[i++] );
         this.databaseProductVersion = nullify( fields[i++] );
         // A non-numeric limit raises NumberFormatException, which is wrapped as well.
         this.maxConcurrentConnections = Integer.parseInt( fields[i++] );
      }
      catch( NumberFormatException e )
      {
         throw new LoadObjectException( e );
      }
      catch( ArrayIndexOutOfBoundsException e )
      {
         throw new LoadObjectException( e );
      }
   }

   @Override
   public String toString()
   {
      // Shows only the driver name, which is null on an empty instance.
      return this.driverName;
   }
}
