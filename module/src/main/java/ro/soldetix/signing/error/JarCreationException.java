/*
 * Checked exception for jar creation failures; signJar rethrows it as a JarSigningException,
 * keeping its message.
 */
package ro.soldetix.signing.error;

public class JarCreationException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public JarCreationException(String message)
  {
    super(message);
  }
  
  public JarCreationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
