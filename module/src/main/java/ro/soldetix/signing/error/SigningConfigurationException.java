/*
 * Checked exception for signing configuration problems, built from a message and, optionally, a
 * cause.
 */
package ro.soldetix.signing.error;

public class SigningConfigurationException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public SigningConfigurationException(String message)
  {
    super(message);
  }
  
  public SigningConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
