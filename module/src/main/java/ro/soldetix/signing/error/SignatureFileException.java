/*
 * Checked exception for signature file failures; signJar and buildManifest rethrow it as
 * JarSigningException.
 */
package ro.soldetix.signing.error;

public class SignatureFileException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public SignatureFileException(String message)
  {
    super(message);
  }
  
  public SignatureFileException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
