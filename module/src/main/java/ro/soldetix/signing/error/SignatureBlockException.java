/*
 * Checked exception for signature block failures; signJar rethrows it as JarSigningException
 * naming the signature block file.
 */
package ro.soldetix.signing.error;

public class SignatureBlockException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public SignatureBlockException(String message)
  {
    super(message);
  }
  
  public SignatureBlockException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
