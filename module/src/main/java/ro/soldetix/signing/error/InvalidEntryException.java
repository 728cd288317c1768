/*
 * Checked exception for an invalid jar entry; JarSigner catches it during signing and rethrows it
 * as JarSigningException.
 */
package ro.soldetix.signing.error;

public class InvalidEntryException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public InvalidEntryException(String message)
  {
    super(message);
  }
  
  public InvalidEntryException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
