package de.ei.eas2.db;

import de.ei.eas2.common.Helper;

import java.io.Serializable;
import java.nio.file.Path;

/*
 * Bean fuer MULTIFILE Tabelle
 */
public class Multifile
      extends DbObject
      implements Serializable, ChecksumAware
{
   private static final long serialVersionUID = 1L;
   /**
    * Written to and read back from the dump in this order: id, tid, name, contType, contId,
    * as2name, size.
    */
   private long id,tid;
   private String name;
   private String contType,contId,as2name;
   /**
    * -1 stands for a size that is not yet known.
    */
   private long size=-1;
   private String checksumDigest;
   private String checksumAlgorithm;

   /**
    * @return the id
    */
   public long getId()
   {
      return id;
   }

   /**
    * @param id the id to set
    */
   public void setId(long id)
   {
      this.id = id;
   }

   /**
    * @return the tid
    */
   public long getTid()
   {
      return tid;
   }

   /**
    * @param tid the tid to set
    */
   public void setTid(long tid)
   {
      this.tid = tid;
   }

   /**
    * @return the name
    */
   public String getName()
   {
      return name;
   }

   /**
    * @param name the name to set
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Set file name.
    *
    * @see #setName(java.lang.String)
    * @param name New file name.
    */
   public void setName( final Path name )
   {
      // Stores the absolute form, so a relative path is resolved against the current working
      // directory at call time.
      setName( name.toAbsolutePath().toString() );
   }

   /**
    * @return the contType
    */
   public String getContType()
   {
      return contType;
   }

   /**
    * @param contType the contType to set
    */
   public void setContType(String contType)
   {
      this.contType = contType;
   }

   /**
    * @return the contId
    */
   public String getContId()
   {
      return contId;
   }

   /**
    * @param contId the contId to set
    */
   public void setContId(String contId)
   {
      this.contId = contId;
   }

   /**
    * @return the as2name
    */
   public String getAs2name()
   {
      return as2name;
   }

   /**
    * @param as2name the as2name to set
    */
   public void setAs2name(String as2name)
   {
      this.as2name = as2name;
   }

   /**
    * @return the size
    */
   public long getSize()
   {
      return size;
   }

   /**
    * @param size the size to set
    */
   public void setSize(long size)
   {
      this.size = size;
   }

   /**
    * @return the checksumDigest
    */
   public String getChecksumDigest()
   {
      return checksumDigest;
   }

   /**
    * @param checksumDigest the checksumDigest to set
    */
   @Override
   public void setChecksumDigest(String checksumDigest)
   {
      this.checksumDigest = checksumDigest;
   }

   /**
    * @return the checksumAlgorithm
    */
   public String getChecksumAlgorithm()
   {
      return checksumAlgorithm;
   }

   /**
    * @param checksumAlgorithm the checksumAlgorithm to set
    */
   @Override
   public void setChecksumAlgorithm(String checksumAlgorithm)
   {
      this.checksumAlgorithm = checksumAlgorithm;
   }

   @Override
   public String dumpObject()
   {
      // Name, content type and AS2 name are base64 encoded, so tabs or newlines inside them cannot
      // break the tab separated layout. contId is written raw. The checksum fields are not dumped
      // and keep their previous values when the object is reloaded.
      return id + "\t" + tid + "\t" + Helper.base64encode(name) + "\t"
        + Helper.base64encode(contType) + "\t" + contId + "\t"
        + Helper.base64encode(as2name) + "\t" + size + "\t"
        + "." ;
   }
   
   @Override
   public void loadObject(String o)
      throws LoadObjectException
   {
      // Any missing field throws ArrayIndexOutOfBoundsException, and any non-numeric id, tid or
      // size throws NumberFormatException. Both are rethrown as LoadObjectException.
      String[] fs = o.split("\t");
      try
      {
         int i = 0;
         id = Long.parseLong( fs[i++] );
         tid = Long.parseLong( fs[i++] );
         name = Helper.base64decode(nullify( fs[i++] ));
         contType = Helper.base64decode(nullify( fs[i++] ));
         contId = nullify( fs[i++] );
         as2name = Helper.base64decode(nullify( fs[i++] ));
         size = Long.parseLong( fs[i++] );
      }
      catch( NumberFormatException e )
      {
         throw new LoadObjectException(e);
      }
      catch( ArrayIndexOutOfBoundsException e )
      {
         throw new LoadObjectException(e);
      }
   }

   @Override
   public int compareTo( DbObject o )
   {
      // Only works against another Multifile, otherwise a ClassCastException is thrown. Orders by
      // id alone.
      Multifile f = (Multifile)o;
      if( id < f.id ) return -1;
      if( id > f.id) return 1;
      return 0;
   }

   @Override
   public String toString()
   {
      return String.valueOf( id );
   }

   public String getSqlStatement() {
      // Builds a literal insert without ID, so the database must assign it. Column order must
      // match the values appended below.
      String s = "insert into MULTIFILE (TID,NAME,CONTENT_TYPE,CONTENT_ID,AS2NAME,SIZ,CHECKSUM_ALGORITHM,CHECKSUM_DIGEST) values (";
      s += Database.makeSqlString(getTid()) + ",";
      s += Database.makeSqlString(getName()) + ",";
      s += Database.makeSqlString(getContType()) + ",";
      s += Database.makeSqlString(getContId()) + ",";
      s += Database.makeSqlString(getAs2name()) + ",";
      s += Database.makeSqlString(getSize()) + ",";
      s += Database.makeSqlString(getChecksumAlgorithm()) + ",";
      s += Database.makeSqlString(getChecksumDigest()) + ")";

      return s;
   }
}
