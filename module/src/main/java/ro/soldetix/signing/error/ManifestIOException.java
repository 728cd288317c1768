/*
 * An IOException subtype for manifest input or output failures, so any IOException handler also
 * catches it.
 */
package ro.soldetix.signing.error;

import java.io.IOException;

public class ManifestIOException
  extends IOException
{
  private static final long serialVersionUID = 1L;
  
  public ManifestIOException(String message)
  {
    super(message);
  }
  
  public ManifestIOException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
