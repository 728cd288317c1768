/*
 * Checked exception for manifest update failures, declared by JarSigner's signJar and
 * buildManifest methods.
 */
package ro.soldetix.signing.error;

public class ManifestUpdateException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public ManifestUpdateException(String message)
  {
    super(message);
  }
  
  public ManifestUpdateException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
