/*
 * Checked exception for a failure while generating a signature, built from a message and an
 * optional cause.
 */
package ro.soldetix.signing.error;

public class SignatureGenerationException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public SignatureGenerationException(String message)
  {
    super(message);
  }
  
  public SignatureGenerationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
