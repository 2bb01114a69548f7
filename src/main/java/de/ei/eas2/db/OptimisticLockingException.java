package de.ei.eas2.db;

/**
 * Optimistic locking conflict is detected.
 * <p>
 * <b>Usage:</b>
 * Throw an optimistic locking exception on update or delete, when version check is enabled
 * but target record had an updated version.
 * Identifies the updated record by its identifier and version. The information will be
 * dumped in the message.
 * </p>
 */
public class OptimisticLockingException
   extends IllegalStateException
   implements VersionAware, Identifier<String>
{
   /**
    * Marker for unknown identifier.
    */
   static final String UNKOWN_ID = "?";

   private static final String TAB = "\t";

   /**
    * Marker for unknown version.
    */
   static final Long UNKOWN_VERSION = -1L;

   static final String MESSAGE_PATTERN = "%s for key %s. Version > %s at the moment.";

   static final String VERSION_CHANGED_MESSAGE = "Version was changed";

   private static final long serialVersionUID = 1L;

   @Id
   private final String id;

   @Version
   private final Long version;

   /**
    * Create new exception with identifier value and version value.
    * @param anId Identifier value
    * @param aVersion Version value
    * @param <T> Identifier data type
    */
   <T> OptimisticLockingException( final T anId, final long aVersion )
   {
      // Example: id 7 and version 3 give "Version was changed for key 7. Version > 3 at the
      // moment."
      super( String.format( MESSAGE_PATTERN, VERSION_CHANGED_MESSAGE,
         anId, aVersion ) );
      id = anId.toString();
      version = aVersion;
   }

   /**
    * Create new optimistic locking exception from a tab separated message.
    * The first field is taken as the key, the second as the version.
    * If the version is missing or not a number, the version is <b>unknown</b>.
    * @param message Exception message.
    */
   private OptimisticLockingException( final String message )
   {
      // Parses a message in the layout written by dump minus the class name: key, a tab, then the
      // version. The message is rebuilt in the pattern form when the version is numeric.
      super( message( message ) );
      final String[] cols = message.split( TAB );
      id = cols[0];
      version = version( cols );
   }

   /**
    * Build the exception message from a tab separated message.
    * @param message Original message.
    * @return New message.
    */
   private static String message( final String message )
   {
      final String[] cols = message.split( TAB );
      // With no tab there is no version, so only the generic text is used.
      if( cols.length < 2 )
      {
         return VERSION_CHANGED_MESSAGE;
      }
      try
      {
         return String.format( MESSAGE_PATTERN, VERSION_CHANGED_MESSAGE,
            cols[0], Long.valueOf( cols[1] ) );
      }
      catch( final NumberFormatException nf )
      {
         // illegal version, return generic message
         return VERSION_CHANGED_MESSAGE;
      }
   }

   /**
    * Default constructor.
    */
   @SuppressWarnings("unused")
   private OptimisticLockingException()
   {
      // Uses "?" as the id and -1 as the version, giving the message "... for key ?. Version > -1
      // ...".
      this( UNKOWN_ID, UNKOWN_VERSION );
   }

   /**
    * Determine version value from version fields.
    * Safe usage against invalid input data.
    * @param cols Fields
    * @return Version or default value.
    */
   private Long version( final String[] cols )
   {
      try
      {
         // A missing or non-numeric second field yields -1 instead of failing the constructor.
         return cols.length > 1 ? Long.valueOf( cols[1] ) : UNKOWN_VERSION;
      }
      catch( final NumberFormatException ex )
      {
         return UNKOWN_VERSION;
      }
   }

   /**
    * Dump fields.
    * @return Dumped fields.
    */
   public String dump()
   {
      // The class name comes first, then id, version and a trailing tab.
      return this.getClass().getName() + TAB + id + TAB + version + TAB;
   }
}
