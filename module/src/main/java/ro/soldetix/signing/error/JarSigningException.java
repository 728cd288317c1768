/*
 * Checked exception that JarSigner throws when signing or building the manifest fails, carrying
 * the underlying message.
 */
package ro.soldetix.signing.error;

public class JarSigningException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public JarSigningException(String message)
  {
    super(message);
  }
  
  public JarSigningException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
