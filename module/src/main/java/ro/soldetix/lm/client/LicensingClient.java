package ro.soldetix.lm.client;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.f;
import de.schlichtherle.license.g;
import de.schlichtherle.license.h;
import de.schlichtherle.license.o;
import de.schlichtherle.license.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ro.soldetix.lm.api.InstallationType;
import ro.soldetix.lm.api.LicensingClientApi;
import ro.soldetix.lm.api.LicensingOptions;
import ro.soldetix.lm.api.LicensingOption;
import ro.soldetix.lm.exceptions.InvalidFeatureException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;
import ro.soldetix.lm.exceptions.LicenseContentException;
import ro.soldetix.lm.exceptions.LicenseNotInstalledException;
import ro.soldetix.lm.exceptions.LicenseVerificationException;
import ro.soldetix.lm.exceptions.LicenseVersionException;
import ro.soldetix.lm.exceptions.SystemDateException;
import ro.soldetix.lm.exceptions.TrialExpiredException;
import ro.soldetix.lm.common.Edition;
import ro.soldetix.lm.common.Entity;
import ro.soldetix.lm.common.EntityInformation;
import ro.soldetix.lm.common.Feature;
import ro.soldetix.lm.common.License;
import ro.soldetix.lm.common.LicenseFeature;
import ro.soldetix.lm.common.LicenseType;
import ro.soldetix.lm.common.ProductFeatures;
import ro.soldetix.lm.common.Version;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicenseStateException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.common.util.EncodedText;
import ro.soldetix.lm.common.util.FileUtils;
import ro.soldetix.lm.common.util.PlatformUtil;
import ro.soldetix.lm.security.LicenseCipher;
import ro.soldetix.lm.security.SecurityStore;

public class LicensingClient implements LicensingClientApi {
  
  public static final int DEFAULT_LEVEL = 6;

  /** A unique identifier for the install date storage (a constant for secure storage). */
  public static final String INSTALL_DATE_KEY;

  /** A unique identifier for the verify date storage (a constant for secure storage). */
  public static final String VERIFY_DATE_KEY;

  /** Key of the storage tag option. */
  private static final String STORAGE_TAG_KEY;

  /** A unique identifier of the content of the license (a constant for secure storage). */
  public static final String LICENSE_DATA_KEY;

  /** Key for storing system path. */
  private static final String SYSTEM_PATH_KEY;

  /** Default value for system path. */
  private static final String SYSTEM_PATH_DEFAULT;

  /** Key for storing user path. */
  private static final String USER_PATH_KEY;

  /** Default value for user path. */
  private static final String USER_PATH_DEFAULT;

  /* Key for storing shared path. */
  private static final String SHARED_PATH_KEY;

  /** Default value for shared path. */
  private static final String SHARED_PATH_DEFAULT;

  /* Key for storing alternate name. */
  private static final String ALT_NAME_KEY;

  /** Default value for alternate name. */
  private static final String ALT_NAME_DEFAULT;

  /** Data source for license actions. */
  private ClientLicenseManager manager = null;
  
  /** Object containing license content. */
  private LicenseContent licenseContent = null;
  
  /** Object containing license content which will be overwritten. */
  private LicenseContent pendingLicenseContent = null;
  
  /** LM license params. */
  private o licenseParams = null;

  /** LM License cipher parameters. */
  private de.schlichtherle.license.b cipherParams = null;

  /** LM KeyStore parameters. */
  private g keyStoreParams = null;

  /** License information taken from the license content. */
  private License license = null;

  /** Product name used for the client. */
  private String productName = null;

  /** Company name used for the client. */
  private String companyName = null;

  /** Product version used for the client. */
  private String productVersion = null;

  /** Licensing options of the client. */
  private LicensingOptionsMap options = null;

  /** Preferences where the license will be stored. */
  private Preferences preferences = null;

  /** Security store where prefs will be loaded from. */
  private SecurityStore securityStore = null;
  
  /** Security table where backups and additional security information are loaded. */
  private SecurityTable securityTable = null;

  /** Cipher for the security attributes stored in preferences. */
  private LicenseCipher licenseCipher = null;

  /** Installation type for client. */
  private InstallationType installationType = InstallationType.CURRENT_USER;

  /** Application installation folder, for global installation. */
  private String installationFolder = ".";

  /** Value for user path. */
  private String userPath;

  /** Value for shared path. */
  private String sharedPath;

  /** Value for system path. */
  private String systemPath;

  /** Tag appended to the preferences path of the product. */
  private String storageTag = new EncodedText("56EC5233CE2C393A357567ACB1A44A5A").toString();

  /** The date and time the applications has been installed on the local machine. */
  private Date installDate = null;

  /** License data previously stored before installing a license. */
  private byte[] storedData = null;

  /** The time zone to be used in formatting and parsing dates. */
  private TimeZone timeZone = TimeZone.getTimeZone("UTC");

  /** Specifies if the system date will be verified or not. */
  private boolean checkSystemDate = false;

  /** The interval width used as margin in the system date verification. */
  private long timeIntervalMargin = 0;

  /** The version for which the security data was last prepared. */
  private String checkedVersion = null;

  static {
    INSTALL_DATE_KEY = (new EncodedText("8FB2D0F46F9BADE9C79E91C272C4DE86F2BF7325F34F0149")).toString();
    VERIFY_DATE_KEY = (new EncodedText("61C4C9CA814A3F69F98C83DAE4BA6964893775672EB656A7")).toString();
    STORAGE_TAG_KEY = (new EncodedText("FAF2A7E366C9FC619764059B6AF046F8")).toString();
    LICENSE_DATA_KEY = (new EncodedText("2E7780ABB92F4A9A91267E595FF61EBD")).toString();
    SYSTEM_PATH_KEY = (new EncodedText("CE6C6837324AEA9A12ED0E724ECEC383")).toString();
    SYSTEM_PATH_DEFAULT = (new EncodedText("F6BE83C84A198F008314B51AFC9BB7DBE004CAD75A6F32C69BC2B230F08702E242ADAECBD2AEA96BB517B95B4B1E06D6A9269CD9CCF9883A5BF1310EF65D1004934B7A637DA043EF4E3DC087F4BD401A")).toString();
    USER_PATH_KEY = (new EncodedText("06C3194325D76A8201EEBDE187F015DC")).toString();
    USER_PATH_DEFAULT = (new EncodedText("2835EDD8F34099F596817B1D919BD2B948435152E9C585826EB5A431FB3F2CF3C0BB5426AEFD9CE9F9AE9404B50AD6FE51AD33B25C87EFCD37569396F9F7EFBD8A11B6E31B068065BBB7CA5B355093A82508E5020F466714C43F6D733380139AA9C14CF54935F2168D24ED717BAC3CC0")).toString();
    SHARED_PATH_KEY = (new EncodedText("10E82BBD75E8EA0746EBAB29E93D29EE")).toString();
    SHARED_PATH_DEFAULT = (new EncodedText("F316A8933684CF6439BFD84521AE13CA0AA3973EDB98F4E056EB47F00D532B2B65A56F29E15A0C18CF89A10019DEE59A241CBC7777DA23A4")).toString();
    ALT_NAME_KEY = (new EncodedText("9789B0FA5BD748A2473BC2DD2EC64C71")).toString();
    ALT_NAME_DEFAULT = (new EncodedText("CF3CCE09F36468E1E3260951FD8A566EFBFEFDF7E27757C66AC6F05B4319446DF19A5F3478F7A7ED41A40C19EC9BDDF4")).toString();
  }

  /**
  * Initialize the client product details.
  *
  * @param options
  *         - Licensing Options
  * @throws LicensingException
  * @throws InvalidOptionException
  *         - if one of the mandatory options is not valid
  * @throws IOException
  *         if Keystore cannot be found.
  */
  public LicensingClient(LicensingOptions options) throws MissingOptionException, InvalidPasswordException, LicensingException, InvalidOptionException, IOException {
    // The options are cast to LicensingOptionsMap, so any other LicensingOptions implementation
    // fails with ClassCastException.
    if (options == null) {
      throw new MissingOptionException("LicensingOptions must be created.");
    }

    this.options = (LicensingOptionsMap) options;
    this.initialize();
  }

  /**
  * The getTimeZone() method returns the time zone used by licensing framework.
  *
  * @return
  *         The time zone used by licensing framework.
  */
  public TimeZone getTimeZone() {
    return timeZone;
  }

  /**
  * Return resource stream. It handles absolute path from file system. If there is no physical path, it is searched
  * within the class path.
  */
  private static InputStream getResourceAsStream(String resourceName) throws IOException {
    // Lookup order: a readable file on disk, then a class-path resource with a leading slash
    // (absolute), then the name relative to this class's package. A FileNotFoundException is
    // thrown only when all three fail.
    InputStream instream;
    File file = new File(resourceName);
    if (file.isFile() && file.canRead()) {
      instream = new FileInputStream(file);
    } else {
      instream = LicensingClient.class.getResourceAsStream("/" + resourceName);
      if (instream == null) {
        instream = LicensingClient.class.getResourceAsStream(resourceName);
      }

      if (instream == null) {
        throw new FileNotFoundException("File " + resourceName + " not found");
      }
    }

    return instream;
  }

  /**
  * Validates all options. Time Zone option is not validated.
  *
  * @throws InvalidOptionException
  *         - when mandatory keys are not set.
  * @throws InvalidPasswordException
  *         - invalid password for keystore
  * @throws IOException
  *         - cannot open keystore
  */
  private void validateOptions() throws InvalidOptionException, InvalidPasswordException, MissingOptionException, IOException {
    //company name is mandatory
    validateCompanyName();

    //product name is mandatory
    validateProductName();

    //product version is mandatory and must be valid
    validateProductVersion();

    //installation type is mandatory
    validateInstallationType();

    //installation folder is mandatory and must exist
    validateInstallationFolder();

    //keystore is mandatory and must be readable
    validateKeystore();

    //check system date
    loadSystemDateCheck();

    //time interval margin
    loadTimeIntervalMargin();
  }

  /**
  * Validate company name.
  */
  private void validateCompanyName() throws InvalidOptionException, MissingOptionException {
    //company name is mandatory
    String companyName = options.get(LicensingOption.COMPANY_NAME.name());
    if (companyName == null) {
      throw new MissingOptionException("The company name is missing.");
    }

    //company name cannot contain illegal characters (as \ and /).
    if (companyName.contains("/") || companyName.contains("\\")) {
      throw new InvalidOptionException("The company name cannot contain \\ or / characters");
    }
  }

  /**
  * Validate product name.
  */
  private void validateProductName() throws InvalidOptionException, MissingOptionException {
    //product name is mandatory
    String productName = options.get(LicensingOption.PRODUCT_NAME.name());
    if (productName == null) {
      throw new MissingOptionException("The product name is missing.");
    }

    //product name cannot contain illegal characters (as \ and /).
    if (productName.contains("/") || productName.contains("\\")) {
      throw new InvalidOptionException("The product name cannot contain \\ or / characters");
    }
  }

  /**
  * Validate product version.
  */
  private void validateProductVersion() throws InvalidOptionException, MissingOptionException {
    //product version is mandatory
    String productVersion = options.get(LicensingOption.PRODUCT_VERSION.name());
    if (productVersion == null) {
      throw new MissingOptionException("The product version is missing.");
    }

    //product version should match the regular expression
    if (!productVersion.matches("(\\d+)(\\\\.(\\d+)){0,3}(\\D.*)*")) {
      throw new InvalidOptionException("The product version is invalid. The version must match the following regular expression: (\\d+)(\\\\.(\\d+)){0,3}(\\D.*)*");
    }
  }

  /**
  * Validate installation type.
  */
  private void validateInstallationType() throws InvalidOptionException, MissingOptionException {
    //installation type is mandatory
    String installationType = options.get(LicensingOption.INSTALLATION_TYPE.name());
    if (installationType == null) {
      throw new MissingOptionException("The installation type option is not set.");
    }

    //the installation type should be supported
    try {
      // valueOf throws for unknown names and never returns null. The catch below is the path that
      // actually rejects bad values.
      InstallationType instType = InstallationType.valueOf(installationType);
      if (instType == null) {
        throw new InvalidOptionException("Installation type is not valid. Allowed values: InstallationType.CURRENT_USER.name() or InstallationType.ALL_USERS.");
      }
    }
    catch (IllegalArgumentException iae) {
      throw new InvalidOptionException("Installation type is not valid. Allowed values: InstallationType.CURRENT_USER.name() or InstallationType.ALL_USERS.");
    }
  }

  /**
  * Validate installation folder.
  */
  private void validateInstallationFolder() throws MissingOptionException, InvalidOptionException {
    //installation folder is mandatory
    String installationFolder = options.get(LicensingOption.INSTALLATION_FOLDER.name());
    if (installationFolder == null) {
      throw new MissingOptionException("The application folder option is not set.");
    }
    if (installationFolder.length() <= 0) {
      throw new InvalidOptionException("The application folder is not valid.");
    }
    File afolder = new File(installationFolder);
    if (!afolder.exists() || !afolder.isDirectory()) {
      throw new InvalidOptionException("The application folder does not exist.");
    }
  }

  /**
  * Validates the keystore.
  *
  * @throws MissingOptionException
  *         - when mandatory keys are not set.
  * @throws InvalidOptionException
  *         - when password is not valid
  * @throws InvalidPasswordException
  *         - invalid password for keystore
  * @throws IOException
  *         - cannot open keystore
  */
  private void validateKeystore() throws MissingOptionException, InvalidOptionException, InvalidPasswordException, IOException {
    //keystore is mandatory
    String keystore = options.get(LicensingOption.KEYSTORE.name());
    if (keystore == null) {
      throw new MissingOptionException("Parameter " + LicensingOption.KEYSTORE.name() + " is missing.");
    }

    InputStream instream = null;
    try {
      //test keystore file
      instream = LicensingClient.getResourceAsStream(keystore);
    }
    catch (FileNotFoundException fnfe) {
      throw new FileNotFoundException("Resource file " + keystore + " is missing.");
    }
    catch (IOException ioe) {
      throw new IOException("Resource file " + keystore + " is not valid or cannot be read.");
    }

    //the keystore alias is mandatory
    if (options.get(LicensingOption.KEYSTORE_ALIAS.name()) == null) {
      throw new MissingOptionException("Parameter " + LicensingOption.KEYSTORE_ALIAS.name() + " is missing.");
    }

    //the keystore password is mandatory
    if (options.get(LicensingOption.KEYSTORE_PASSWORD.name()) == null) {
      throw new MissingOptionException("Parameter " + LicensingOption.KEYSTORE_PASSWORD.name() + " is missing.");
    }
    // The keystore password and the cipher follow the same rule: at least 6 characters, including
    // both letters and digits.
    if (!isValidPassword(options.get(LicensingOption.KEYSTORE_PASSWORD.name()))) {
      throw new InvalidPasswordException("The keystore password must have at least 6 characters and contain both letters and digits.");
    }

    //the cipher is mandatory
    if (options.get(LicensingOption.CIPHER.name()) == null) {
      throw new MissingOptionException("Parameter " + LicensingOption.CIPHER.name() + " is missing.");
    }
    if (!isValidPassword(options.get(LicensingOption.CIPHER.name()))) {
      throw new InvalidPasswordException("The cipher must have at least 6 characters and contain both letters and digits.");
    }
  }

  /**
  * Decide if system should be verified.
  */
  private void loadSystemDateCheck() {
    String sysDateOption = options.get(LicensingOption.CHECK_SYSTEM_DATE_FOR_ALL_CATEGORIES.name());
    if (sysDateOption != null) {
      // Any value other than "true" (case-insensitive) turns the check off.
      checkSystemDate = Boolean.parseBoolean(sysDateOption);
    }
  }

  /**
  * Get the interval width used in the system date verification.
  */
  private void loadTimeIntervalMargin() {
    String margin = options.get(LicensingOption.TIME_INTERVAL_MARGIN.name());
    if (margin != null) {
      // A non-numeric margin throws NumberFormatException out of the constructor. The value is
      // compared against millisecond timestamps.
      timeIntervalMargin = Long.parseLong(margin);
    }
  }

  /**
  * Initializes the client data and load security information.
  *
  * @throws InvalidOptionException
  *         - an option is not valid
  * @throws InvalidPasswordException
  *         - wrong password
  * @throws LicensingException
  * @throws MissingOptionException
  * @throws IOException
  */
  private boolean initialize() throws MissingOptionException, InvalidPasswordException, LicensingException, InvalidOptionException, IOException {
    //validate all options
    validateOptions();

    productName = options.get(LicensingOption.PRODUCT_NAME.name());
    companyName = options.get(LicensingOption.COMPANY_NAME.name());

    //value for user path, with default
    userPath = PlatformUtil.resolveValue(new EncodedText(options.get(USER_PATH_KEY)).toString(), null);
    if (userPath == null) {
      userPath = USER_PATH_DEFAULT;
    }

    //value for shared path, with default
    sharedPath = PlatformUtil.resolveValue(new EncodedText(options.get(SHARED_PATH_KEY)).toString(), null);
    if (sharedPath == null) {
      sharedPath = SHARED_PATH_DEFAULT;
    }

    //value for system path, with default
    systemPath = PlatformUtil.resolveValue(new EncodedText(options.get(SYSTEM_PATH_KEY)).toString(), null);
    if (systemPath == null) {
      systemPath = SYSTEM_PATH_DEFAULT;
    }

    productVersion = new Version(options.get(LicensingOption.PRODUCT_VERSION.name())).toString();

    //application installation folder
    installationFolder = options.getPath(LicensingOption.INSTALLATION_FOLDER.name());
    //remove ending slashes
    String separator = File.separator;
    // Trailing separators are stripped so that joining with File.separator later does not double
    // them. A folder made only of separators shrinks to an empty string.
    while (installationFolder.endsWith(separator)) {
      installationFolder = installationFolder.substring(0, installationFolder.length() - separator.length());
    }

    storageTag = PlatformUtil.resolveValue(new EncodedText(options.get(STORAGE_TAG_KEY)).toString(), null);

    installationType = InstallationType.valueOf(options.get(LicensingOption.INSTALLATION_TYPE.name()));

    securityStore = SecurityStore.getInstance(companyName, productName, productVersion, installationType, storageTag);

    licenseCipher = LicenseCipher.getInstance(options.get(LicensingOption.CIPHER.name()));

    //compose security table reference
    String alternateName = options.expand(new EncodedText(options.get(ALT_NAME_KEY)).toString());
    if (alternateName == null) {
      alternateName = ALT_NAME_DEFAULT;
    }

    // Placeholders in the alternate name and the path are replaced in the same way in
    // prepareForVersion and isInstalledForVersion. All three must agree or they will point at
    // different files.
    alternateName = options.replaceVariable("product.version", productVersion, alternateName);
    alternateName = options.replaceVariable("product.name", productName, alternateName);
    alternateName = options.replaceVariable("company.name", companyName, alternateName);

    String securityTableLocation = null;
    // CURRENT_USER resolves a per-platform path template. ALL_USERS keeps the table inside the
    // application folder.
    switch(installationType) {
      case CURRENT_USER:
        String path = null;
        if (PlatformUtil.usesUserPath()) {
          path = userPath;
        } else if (PlatformUtil.usesSharedPath()) {
          path = sharedPath;
        } else {
          path = systemPath;
        }

        securityTableLocation = options.replaceVariable("product.name", productName, path);
        securityTableLocation = options.replaceVariable("product.version", productVersion, securityTableLocation);
        securityTableLocation = options.replaceVariable("company.name", companyName, securityTableLocation);

      break;
      case ALL_USERS:
        securityTableLocation = installationFolder;
      break;
    }
    alternateName = options.expand(alternateName);
    securityTable = new SecurityTable(productName, securityTableLocation, alternateName, storageTag);

    //initialize LM License parameters
    createLicenseParams();
    // The manager is also created here so that key and cipher problems show up during construction
    // instead of at the first install or verify.
    try {
      manager = new ClientLicenseManager(licenseParams);
    }
    catch (f lme) {
      throw new InvalidPasswordException("The password must have at least 6 characters, both letters and digits.");
    }

    // Without a TIME_ZONE option, UTC is kept. Stored security dates always use UTC regardless of
    // this value.
    if (options.get(LicensingOption.TIME_ZONE.name()) != null) {
      timeZone = TimeZone.getTimeZone(options.get(LicensingOption.TIME_ZONE.name()));
    }

    return true;
  }

  /**
  * Create LM License parameters.
  */
  private void createLicenseParams() {

    //preferences from secure store
    preferences = securityStore.getPreferences();

    //keystore parameters
    keyStoreParams = new g() {
      // The keystore stream is reopened on every request from the current option value, using the
      // same lookup order as validation.
      public InputStream a() throws IOException {
        String keyStore = options.getPath(LicensingOption.KEYSTORE.name());
        return LicensingClient.getResourceAsStream(keyStore);
      }
      public String c() {
        return options.get(LicensingOption.KEYSTORE_PASSWORD.name());
      }
      // Returns null for this parameter.
      public String b() {
        return null;
      }
      public String getAlias() {
        return options.get(LicensingOption.KEYSTORE_ALIAS.name());
      }
    };

    //cipher parameters
    cipherParams = new de.schlichtherle.license.b() {
      public String b() {
        return options.get(LicensingOption.CIPHER.name());
      }
    };

    //license parameters
    licenseParams = new o() {
      public de.schlichtherle.license.b e() {
        return cipherParams;
      }
      public g d() {
        return keyStoreParams;
      }
      public Preferences getPreferences() {
        return preferences;
      }
      public String getSubject() {
        return productName;
      }
    };
  }

  /**
  * Returns the expiration date from the last installed or verified license.
  * The expiration date is equal to {@link LicenseContent#getNotAfter()}
  *
  * @return The expiration date or <code>null</code>.
  * @throws LicenseStateException
  *         - license is not installed.
  */
  public Date getExpirationDate2() throws LicenseStateException {
    Date aDate = null;

    if (licenseContent != null) {
      if (licenseContent.getNotAfter() != null) {
        aDate = licenseContent.getNotAfter();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be called before you can use getExpirationDate() method.");
    }

    return aDate;
  }

  /**
  * Return a feature from the license.
  *
  * @param featureName
  * @throws MissingOptionException - when featureName is null.
  * @throws LicenseStateException
  * @return feature or <code>null</code>.
  */
  public LicenseFeature getFeature(String featureName) throws MissingOptionException, LicenseStateException {
    ProductFeatures productFeatures = null;
    Edition edition = null;
    Feature aFeature = null;

    Feature feature = null;
    // checkFeatureName either returns true or throws, so this branch always runs for non-null
    // names. An unknown feature returns null here instead of throwing.
    if (checkFeatureName(featureName)) {
      if (license == null) {
        throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
            + "called before you can use any feature from the license.");
      }

      edition = license.getEdition();
      if (edition != null) {
        productFeatures = edition.getProductFeatures();
        if (productFeatures != null) {
          aFeature = productFeatures.getFeature(featureName);
          if (aFeature != null) {
            feature = aFeature;
          }
        }
      }
    }

    return feature;
  }

  /**
  * Validate the feature name received as parameter for the <em>verifyFeature</em>.
  *
  * @param aFeatureName
  * @return <code>true</code> if the feature name is valid, otherwise <code>false</code>.
  * @throws MissingOptionException if the specified feature name is <code>null</code>
  */
  private boolean checkFeatureName(String aFeatureName) throws MissingOptionException {
    if (aFeatureName == null) {
      throw new MissingOptionException("Feature name cannot be null.");
    }
    return true;
  }

  /**
  * Returns the features from the edition of the last installed or verified license.
  *
  * @return The features or <code>null</code>.
  * @throws LicenseStateException
  *         - License is not installed.
  */
  public Vector<LicenseFeature> getLicenseFeatures2() throws LicenseStateException {
    ProductFeatures productFeatures = null;
    Edition edition = null;
    Vector<LicenseFeature> licenseFeatures = null;

    if (licenseContent != null) {
      if (license != null) {
        edition = license.getEdition();
        if (edition != null) {
          productFeatures = edition.getProductFeatures();
          if (productFeatures != null) {
            licenseFeatures = productFeatures.getLicenseFeatureVector();
          }
        }
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseFeatures() method.");
    }

    return licenseFeatures;
  }

  /**
  * Returns the entity that receives the license from the last installed or verified license.
  * The holder is equal to {@link LicenseContent#getHolder()}
  *
  * @throws LicenseStateException
  *         - license is not installed.
  * @return The holder information.
  */
  public Entity getHolder2() throws LicenseStateException {
    if (licenseContent != null) {
      return new EntityInformation(licenseContent.getHolder());
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getHolder() method.");
    }
  }

  /**
  * Return the date in which the license was issued.
  *
  * @throws LicenseStateException
  * @return the date from the last installed or verified license. The issued date is equal to {@link LicenseContent#getIssued()}.
  */
  public Date getIssuedDate2() throws LicenseStateException {
    if (licenseContent != null) {
      if (licenseContent.getIssued() != null) {
        return licenseContent.getIssued();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getIssuedDate() method.");
    }

    return null;
  }

  /**
  * Return the entity that issued the license.
  *
  * @throws LicenseStateException
  * @return Information about the issuer.
  */
  public Entity getIssuer2() throws LicenseStateException {
    if (licenseContent != null) {
      return new EntityInformation(licenseContent.getIssuer());
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getIssuer() method.");
    }
  }

  /**
  * Return the license identifier from the last installed or verified license.
  *
  * @return the license ID or <code>null</code> if the license ID doesn't exist.
  * @throws LicenseStateException
  *         if this method is called before {@link #install(String)} or {@link #verify()}.
  */
  public String getLicenseID() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getLicenseID();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseID() method.");
    }

    return null;
  }

  /**
  * Returns the machine identifier from the last installed or verified license.
  *
  * @return the machine identifier or <code>null</code>.
  * @throws LicenseStateException
  *         if this method is called before {@link #install(String)} or {@link #verify()}.
  */
  public String getMachineIDFromLicense2() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getMachineID();
      }
    } else {
      throw new LicenseStateException(
          "LicensingClient.install(String) or LicensingClient.verify() must be " + "called before you can use the getMachineIDFromLicense() method.");
    }

    return null;
  }

  /**
  * Get the information about this license.
  * It is equal to {@link LicenseContent#getInfo()}.
  *
  * @return The information about this license or <code>null</code>.
  * @throws LicenseStateException
  *         - if this method is called before {@link #install(String)} or {@link #verify()}.
  */
  public String getProductDescription2() throws LicenseStateException {
    if (licenseContent != null) {
      return licenseContent.getInfo();
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getProductDescription() method.");
    }
  }

  /**
  * Return the product name from the last installed or verified license.
  * It is equal to {@link LicenseContent#getSubject()}.
  *
  * @return the product name or <code>null</code>.
  */
  public String getProductNameFromLicense2() throws LicenseStateException {
    if (licenseContent != null) {
      return licenseContent.getSubject();
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getProductNameFromLicense() method.");
    }
  }

  /**
  * Return the product version from the last installed or verified license.
  *
  * @return the product version or <code>null</code>.
  * @throws LicenseStateException
  */
  public String getProductVersionFromLicense2() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getVersion().toString();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must "
          + "be called before you can use the getProductVersionFromLicense() method.");
    }

    return null;
  }

  /**
  * Return the edition from the last installed or verified license.
  *
  * @return the edition or <code>null</code>.
  * @throws LicenseStateException
  */
  public String getEditionName2() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        Edition edition = license.getEdition();
        if (edition != null) {
          return edition.getName();
        }
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must "
          + "be called before you can use the getEditionName() method.");
    }

    return null;
  }

  /**
  * Return the license not before date.
  * It is equal to {@link LicenseContent#getNotBefore()}.
  *
  * @return the start date or <code>null</code>.
  * @throws LicenseStateException
  */
  public Date getStartDate() throws LicenseStateException {
    if (licenseContent != null) {
      if (licenseContent.getNotBefore() != null) {
        return licenseContent.getNotBefore();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must "
          + "be called before you can use the getStartDate() method.");
    }

    return null;
  }

  /**
  * Save the license content into the preferences.
  *
  * @param data
  * @return
  *         <code>true</code> if the license has been successfully saved, otherwise <code>false</code>
  */
  private boolean storeLicenseData(byte[] data) {
    // Restores the content parked by loadLicense and re-derives license from it. This happens even
    // when the preferences write below fails.
    licenseContent = pendingLicenseContent;
    if (licenseContent != null) {
      license = (License)licenseContent.getExtra();
    }
    boolean saved;
    int period = 0;

    // Null data removes the key instead of writing it, so restoring a "nothing stored" state
    // clears the failed install.
    if (data != null) {
      try {
        preferences.putByteArray(LICENSE_DATA_KEY, data);
        preferences.flush();
        saved = true;
      }
      catch (BackingStoreException ex) {
        saved = false;
      }
    } else {
      try {
        preferences.remove(LICENSE_DATA_KEY);
        preferences.flush();
        saved = true;
      }
      catch (BackingStoreException ex) {
        saved = false;
      }
    }

    return saved;
  }

  /**
  * Install the license for which the input is got through a string (xml).
  *
  * @param licData
  *      - a string containing the encoded license file content
  * @return true if the installation process is successful
  * @throws  LicensingException
  *      - when the license installation cannot be performed
  * @throws LicenseContentException
  * @throws LicenseVersionException
  */
  public boolean install(String licData) throws LicensingException, LicenseContentException, LicenseVersionException, LicenseVerificationException {
    boolean isInstalled = false;
    boolean secInfoExistedBefore = false;

    // The table state is sampled before loadLicense changes anything, because registerInstallation
    // needs the earlier state to enforce the trial rule.
    secInfoExistedBefore = checkSecurityTable();

    //loadLicense will save the new content and also update the local content variables.
    if (loadLicense(licData, false)) {
      isInstalled = registerInstallation(secInfoExistedBefore);
    }

    return isInstalled;
  }

  /**
  * Install the license for which the input is got through a file.
  *
  * @param licFileName
  *      - the name of the file containing the encoded license file content
  * @return true if the installation process is successful
  * @throws  LicensingException
  *      - when the installation or registration of the license cannot be performed
  * @throws LicenseContentException
  * @throws LicenseVersionException
  */
  public boolean installFromFile(String licFileName) throws LicensingException, LicenseContentException, LicenseVersionException, LicenseVerificationException {
    boolean isInstalled = false;
    boolean secInfoExistedBefore = false;

    // The previously prepared version is remembered so the store and table can be pointed back at
    // it when the install fails.
    String previousVersion = checkedVersion;
    try {
      this.prepareForVersion(new Version(productVersion).toString());
    }
    catch (InvalidOptionException ex) {
      throw new LicensingException("The product version is not valid.", 2, "ERROR_VERSION_NOT_VALID");
    }

    secInfoExistedBefore = checkSecurityTable();

    //loadLicense will save the new content and also update the local content variables.
    if (loadLicense(licFileName, true)) {
      isInstalled = registerInstallation(secInfoExistedBefore);
    }
    if (!isInstalled) {
      try {
        // If no version was prepared before, the store stays on the current product version after
        // a failure.
        if (previousVersion != null) {
          this.prepareForVersion(new Version(previousVersion).toString());
        }
      }
      catch (InvalidOptionException ex) {
        throw new LicensingException("The restoring version is not valid.", 2, "ERROR_VERSION_NOT_VALID");

      }

    }

    return isInstalled;
  }

  /**
  *
  * Load the license content and keep the previous content, so it can be restored.
  *
  * @param data
  *      - the license content or the name of the license file
  * @param fromFile
  * @return true if the license is successfully loaded.
  * @throws  LicenseContentException
  *      - when the license content does not comply with legal desiderata
  * @throws LicensingException
  * @throws LicenseVerificationException
  */
  private boolean loadLicense(String data, boolean fromFile) throws LicenseContentException, LicensingException, LicenseVerificationException {
    boolean isLicenseInstalled = false;
    try {
      // The stored bytes are read before installing so that a failed install can write them back.
      // An unreadable store counts as nothing stored.
      if (preferences.nodeExists("")) {
        storedData = preferences.getByteArray(LICENSE_DATA_KEY, null);
      }
    }
    catch (BackingStoreException ex) {
      storedData = null;
    }
    // A fresh manager per install picks up the current licenseParams, whose preferences may have
    // been switched by prepareForVersion.
    manager = new ClientLicenseManager(licenseParams);


    try {
      //pendingLicenseContent will hold license data until it is verified and succesfully writen to the backing store
      //if license verification fails, licenseContent will keep its value.
      pendingLicenseContent = licenseContent;
      if (fromFile) {
        licenseContent = manager.installFile(new File(data), true);
      } else {
        licenseContent = manager.installData(data);
      }
    }
    catch (h lfe) {
      // A LicenseVerificationException wrapped inside the library exception is unwrapped so
      // callers see the specific type.
      if (lfe.getCause() != null && lfe.getCause() instanceof LicenseVerificationException) {
        throw (LicenseVerificationException)lfe.getCause();
      } else {
        throw new LicenseContentException("The license content is not valid.", lfe);
      }
    }
    catch (UnsupportedEncodingException ex) {
      throw new LicensingException("Unsupported encoding for cryptography.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (IOException ioe) {
      if (ioe instanceof FileNotFoundException) {
        throw new LicensingException("The license file was not found.", ioe, 106, "ERROR_INSTALL_IO");
      }
      throw new LicensingException("An I/O error occured while accessing the license file.", ioe, 106, "ERROR_INSTALL_IO");
    }
    catch (NoSuchAlgorithmException ex) {
      throw new LicensingException("No such encryption algorithm.", ex, 401, "ERROR_CRYPTOGRAPHY_INIT");
    }
    catch (InvalidKeySpecException ex) {
      throw new LicensingException("Invalid encryption key specification.", ex, 401, "ERROR_CRYPTOGRAPHY_INIT");
    }
    catch (NoSuchPaddingException ex) {
      throw new LicensingException("Invalid encryption padding.", ex, 401, "ERROR_CRYPTOGRAPHY_INIT");
    }
    catch (InvalidKeyException ex) {
      throw new LicensingException("Invalid decryption cipher key.", ex, 405, "ERROR_CRYPTOGRAPHY_DECRYPT_INVALID_KEY");
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new LicensingException("Invalid encryption algorithm parameter.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (IllegalBlockSizeException ex) {
      throw new LicensingException("Invalid license. Possible unauthorized license modification.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (BadPaddingException ex) {
      throw new LicensingException("Invalid license. Possible unauthorized license modification.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (Exception ex) {
      throw new LicensingException("License cannot be installed.", ex, 100, "ERROR_BASE_INSTALL");
    }

    if (licenseContent != null) {
      //get License object which will be later used, when the license version will be checked
      license = (License)licenseContent.getExtra();
      isLicenseInstalled = true;
    }
    return isLicenseInstalled;
  }

  /**
  * Register the installation of the content of this license using specific preferences.
  * The product version is compared with the license version and its upgrade version.
  *
  * @param secInfoExistedBefore
  * @return <code>true</code> if the registration was successful
  * @throws LicenseVersionException
  * @throws LicensingException
  */
  private boolean registerInstallation(boolean secInfoExistedBefore) throws LicenseVersionException, LicensingException {
    SimpleDateFormat formatter = null;

    Version version = null;
    Date now = null;
    String backupTableLocation = null;

    //create the date of the installation
    now = new Date();

    //fileExisted : to track down if the file existed before
    boolean fileExisted = false;
    //securityTableBackedUp : to track down if a backup was done
    boolean securityTableBackedUp = false;

    Version licenseUpgradeVersionTo = license.getUpgradeVersionTo();
    Version licenseVersion = license.getVersion();

    try {
      version = new Version(productVersion);
    }
    catch (InvalidOptionException ex) {
      //should not happen, because it is validated
    }
    String licenseID = license.getLicenseID();

    //if license is already installed and if current license to be installed is trial,
    //should abort with exception.
    if (license.getLicenseType().isTrial() && secInfoExistedBefore) {
      //restores the old preferences in memory
      storeLicenseData(storedData);

      // The message builds both IDs from the same field, which at this point already holds the new
      // license.
      throw new LicensingException("Cannot install the Trial license with License ID " + licenseID + ", because another license (with License ID: " + license.getLicenseID()
          + ") is already installed. Trial Licenses cannot be installed over other licenses.", 102,
          "ERROR_INSTALL_CANNOT_OVERWRITE_TRIAL");
    }

    // A license for another version is accepted only when licenseVersion <= productVersion <
    // upgradeVersionTo. For example, a 2.0 license with upgrade bound 3.0 accepts 2.5, but rejects
    // 3.0 (the bound itself) and 1.9. Each rejection first restores the previous content and
    // stored bytes through storeLicenseData.
    if (version.compareTo(licenseVersion) != 0) {
      if (licenseUpgradeVersionTo == null) {
        //restores the old preferences in memory
        storeLicenseData(storedData);

        throw new LicenseVersionException("Error installing license " + licenseID + ". This license version is not compatible with this (older) "
            + "version of the product.");
      }
      // compareTo returning -1 or 0 means the upgrade bound is at or below the product version.
      // The bound is exclusive, so equality also fails.
      if (licenseUpgradeVersionTo.compareTo(version) == -1 || licenseUpgradeVersionTo.compareTo(version) == 0) {
        //restores the old preferences in memory
        storeLicenseData(storedData);

        throw new LicenseVersionException("Error installing license " + licenseID + ". This license can be used up (but not equal) to " + licenseUpgradeVersionTo
            + " version only. The current product version is " + version + ".");
      }
      if (version.compareTo(licenseVersion) == -1) {
        //restores the old preferences in memory
        storeLicenseData(storedData);

        throw new LicenseVersionException("Error installing license " + licenseID + ". This license cannot be used to product versions prior to "
            + licenseVersion + ". The current product version is " + version + ".");
      }
    }

    /*
     *  Security table handling
     *  1. reset the security table
     *  2. generate new install and verify date for the security table
     *  3. backup the file
     *  4. write the security table
     */

    securityTable.reset();

    //The Date object is used for storing secure information.
    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    String dateString = formatter.format(now);

    //add registration information into security table
    securityTable.addEntry(INSTALL_DATE_KEY, dateString);
    securityTable.addEntry(VERIFY_DATE_KEY, dateString);

    // The existing file is copied aside before it is overwritten, so a failed preferences write
    // below can put it back.
    if ((new File(securityTable.getFilePath())).exists()) {
      fileExisted = true;
      //backup the file
      backupTableLocation = FileUtils.createTempFileName(securityTable.getFilePath());
      if (backupTableLocation != null) {
        securityTableBackedUp = FileUtils.copyFile(securityTable.getFilePath(), backupTableLocation);
      }
    }

    //write file
    securityTable.write();

    //save secure data into backing store
    try {
      // A Preferences node that has been removed cannot be used any more. Here it is re-created
      // from the matching user or system root at the same absolute path before writing.
      if (!preferences.nodeExists("")) {
        Preferences rootPref = null;
        if (preferences.isUserNode()) {
          rootPref = Preferences.userRoot();
        } else {
          rootPref = Preferences.systemRoot();
        }
        preferences = rootPref.node(preferences.absolutePath());
      }

      //create install date key and store it encrypted into backing store
      preferences.putByteArray(INSTALL_DATE_KEY, licenseCipher.encrypt(formatter.format(now)));
      preferences.flush();
    }
    catch (BackingStoreException ex) {
      // Rollback on a failed preferences write: a table file that did not exist before is deleted,
      // a backed-up one is copied back, and the earlier license content is restored.
      if (!fileExisted) {
        FileUtils.deleteFile(securityTable.getFilePath());
      }
      if (securityTableBackedUp) {
        //restore the old file
        FileUtils.copyFile(backupTableLocation, securityTable.getFilePath());
      }

      //restores the old preferences in memory
      storeLicenseData(storedData);

      throw new LicensingException("Error installing license " + licenseID + ". License cannot be installed. Please check the current user rights.", ex,
          101, "ERROR_INSTALL_CHECK_USER_READ_RIGHTS");
    }

    // The backup is removed only after both the table and the preferences were written
    // successfully.
    if (securityTableBackedUp) {
      //delete the backup
      FileUtils.deleteFile(backupTableLocation);
    }

    //store the installDate
    this.installDate = now;

    return true;
  }

  /**
  * Not implemented.
  *
  * @throws LicensingException
  *         - always
  * @throws LicenseStateException
  */
  public boolean isActivated() throws LicensingException, LicenseStateException {
    throw new LicensingException("This method is not yet implemented.", 1, "ERROR_NOT_IMPLEMENTED");
  }

  /**
  *
  * Clear security preferences and security table
  *
  * @return true if the action was successful
  */
  public boolean clearSecurityData() {
    // The table is reset to empty install and verify entries before the file is deleted. The
    // return value is the result of the delete only.
    securityTable.reset();
    securityTable.addEntry(INSTALL_DATE_KEY, "");
    securityTable.addEntry(VERIFY_DATE_KEY, "");
    return securityTable.delete();
  }

  /**
  * Not implemented.
  *
  * @param address
  *
  * @throws LicensingException
  *         - always
  * @throws LicenseStateException
  */
  public boolean activateOnline(String address) throws LicensingException, LicenseStateException {
    throw new LicensingException("This method is not yet implemented.", 1, "ERROR_NOT_IMPLEMENTED");
  }

  /**
  * Not implemented.
  *
  * @throws LicensingException
  *         - always
  * @throws LicenseStateException
  */
  public boolean deactivate() throws LicensingException, LicenseStateException {
    throw new LicensingException("This method is not yet implemented.", 1, "ERROR_NOT_IMPLEMENTED");
  }

  /**
  * Not implemented.
  *
  * @param featureName -
  *            the name of the feature
  * @param defaultValue -
  *           default value
  *
  * @throws InvalidFeatureException
  * @throws LicensingException
  *         - always
  * @throws LicenseStateException
  */
  public String getFeatureString(String featureName, String defaultValue) throws InvalidFeatureException, LicensingException, LicenseStateException {
    throw new LicensingException("This method is not yet implemented.", 1, "ERROR_NOT_IMPLEMENTED");
  }

  /**
  * Not implemented.
  *
  * @param featureName -
  *            the name of the feature
  * @param defaultValue -
  *           default value
  *
  * @throws InvalidFeatureException
  * @throws LicensingException
  *         - always
  * @throws LicenseStateException
  */
  public int getFeatureInteger(String featureName, int defaultValue) throws InvalidFeatureException, LicensingException, LicenseStateException {
    throw new LicensingException("This method is not yet implemented.", 1, "ERROR_NOT_IMPLEMENTED");
  }

  /**
  * Retrieve and verify the license.
  *
  * @param encryptedLicense
  *      - a byte array containing the content of the license to be verified
  * @param encodedLicense
  * @throws LicenseContentException
  *      - when the license file cannot be found or it was incorrectly installed
  * @throws LicenseNotInstalledException
  *      - when one wants to verify a non-existent license
  * @throws LicensingException
  * @throws LicenseVerificationException
  */
  private void loadVerifiedLicense(byte[] encryptedLicense, String encodedLicense) throws LicenseContentException, LicenseNotInstalledException, LicensingException,
      LicenseVerificationException {
    manager = new ClientLicenseManager(licenseParams);
    try {
      licenseContent = manager.verifyInstalled();
    }
    catch (q ex) {
      // Raw bytes are absent but a string is present under the same key, so a value exists but is
      // not valid license data.
      if (encryptedLicense == null && encodedLicense != null) {
        throw new LicenseContentException("The installed license does not contain valid data.");
      }
      // A table with security data but no verifiable license means the certificate or key part is
      // missing, not that nothing was installed.
      boolean securityDataExist = checkSecurityTable();
      if (securityDataExist) {
        throw new LicenseContentException("License seems installed, but certificate key is missing.");
      }
      throw new LicenseNotInstalledException("No license is installed.");
    }
    catch (InvalidKeySpecException ex) {
      throw new LicensingException("Invalid encryption key specification.", ex, 401, "ERROR_CRYPTOGRAPHY_INIT");
    }
    catch (InvalidKeyException ex) {
      throw new LicensingException("Invalid decryption cipher key.", ex, 405, "ERROR_CRYPTOGRAPHY_DECRYPT_INVALID_KEY");
    }
    catch (SignatureException ex) {
      throw new LicenseContentException("Invalid signature.", ex);
    }
    catch (CertificateException ex) {
      throw new LicenseContentException("Certificate is not valid.", ex);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new LicensingException("No such encryption algorithm.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (h ex) {
      if (ex.getCause() != null && ex.getCause() instanceof LicenseVerificationException) {
        throw (LicenseVerificationException)ex.getCause();
      }
      throw new LicenseContentException("Invalid license information.", ex);
    }
    catch (IllegalBlockSizeException ex) {
      throw new LicensingException("Invalid license. Possible unauthorized license modification.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (BadPaddingException ex) {
      throw new LicensingException("Invalid license. Possible unauthorized license modification.", ex, 403, "ERROR_CRYPTOGRAPHY_DECRYPT");
    }
    catch (Exception ex) {
      throw new LicensingException("License cannot be verified. ", ex, 200, "ERROR_BASE_VERIFY");
    }
    if (licenseContent != null) {
      //get License object which will be later used, when the license version will be checked
      license = (License)licenseContent.getExtra();
    }
  }

  /**
  * Loads an installed license content for a specific version.
  *
  * @param version
  * @return A LicenseContent object compatible with the product version, or <code>null</code>.
  */
  private LicenseContent loadLicenseForVersion(final String version) {
    // The store, its preferences and the manager are all built for the given version, so the
    // current version's preferences stay untouched. Any load error yields null.
    securityStore = SecurityStore.getInstance(companyName, productName, version, installationType, storageTag);
    final Preferences prefs = securityStore.getPreferences();
    LicenseContent licCont = null;
    if (prefs != null) {
      o licParams = new o() {
        public de.schlichtherle.license.b e() {
          return cipherParams;
        }
        public g d() {
          return keyStoreParams;
        }
        public Preferences getPreferences() {
          return prefs;
        }
        public String getSubject() {
          return productName;
        }
      };
      ClientLicenseManager lman = new ClientLicenseManager(licParams);
      try {
        licCont = lman.loadContent(false);
      }
      catch (Exception ex) {
        return licCont;
      }
      if (licCont != null) {
        License lic = (License)licCont.getExtra();
        if (lic != null) {
          Version licVersion = lic.getVersion();
          Version licUpgradeVersion = lic.getUpgradeVersionTo();
          Version installationVersion = null;
          try {
            installationVersion = new Version(productVersion);
          }
          catch (InvalidOptionException ex) {
            return null;
          }
          // The same range as at install: an equal version, or licVersion <= product < upgrade
          // bound. For example, a 2.0 license with bound 3.0 serves 2.0 through 2.x but not 3.0.
          if (licVersion.compareTo(installationVersion) == 0) {
            //license version and installation version are equal
            return licCont;
          } else {
            if (licUpgradeVersion != null
                && (installationVersion.compareTo(licVersion) >= 0 && installationVersion.compareTo(licUpgradeVersion) < 0)) {
              //installation version is within the upgrade range of the license
              return licCont;
            }
          }
        }
      }
    }
    return null;
  }

  /**
  * Check the install date stored in preferences and the trial period.
  *
  * @throws  LicensingException
  *         - invalid preferences
  * @throws SystemDateException
  *         - system date tampering detected
  * @throws TrialExpiredException
  *         - trial license is expired
  * @throws  LicenseContentException
  *         - missing or invalid security attributes
  */
  private void checkInstallDate() throws LicensingException, SystemDateException, TrialExpiredException, LicenseContentException {
    byte[] secValue = null;
    SimpleDateFormat formatter = null;
    String dateString = null;

    Date now = new Date();

    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    try {
      if (preferences.nodeExists("")) {
        secValue = preferences.getByteArray(INSTALL_DATE_KEY, null);
      }
    }
    catch (BackingStoreException ex) {
      secValue = null;
    }
    if (secValue != null) {
      // The install date is read from the encrypted preferences copy, not from the table. A
      // missing value, a failed decryption or a parse error all surface as
      // LicenseContentException.
      dateString = licenseCipher.decrypt(secValue);
      if (dateString != null) {

        Date secDate = null;
        try {
          secDate = formatter.parse(dateString);

          // The margin is subtracted from the stored install time. For example, with an install at
          // 12:00:00.00 and a margin of 5000, the check fails only if now is before 11:59:55.00.
          long secMiliseconds = secDate.getTime() - timeIntervalMargin;
          //check if the system date is before the stored install date
          if (now.before(new Date(secMiliseconds))) {
            throw new SystemDateException("System or license date/time modification detected.");
          } else {
            installDate = secDate;
          }
          // The trial period counts whole calendar days from the install date in the default
          // calendar. A 30-day trial installed on day 0 expires once now is after day 30 at the
          // same time of day. A trialDays value of 0 or less means no expiry check.
          if (license.getLicenseType().isTrial()) {
            if (license.getTrialDays() > 0) {
              Calendar calendar = Calendar.getInstance();
              calendar.setTime(installDate);
              calendar.add(Calendar.DAY_OF_MONTH, license.getTrialDays());
              Date expirationDate = null;
              expirationDate = calendar.getTime();
              if (expirationDate.before(now)) {
                throw new TrialExpiredException("Installed trial license (license id :" + license.getLicenseID() + ") has expired.");
              }
            }
          }
        }
        catch (ParseException ex) {
          throw new LicenseContentException("Error while verifying license" + license.getLicenseID() + ". Wrong security attributes.", ex);
        }
      } else {
        throw new LicenseContentException("Error while verifying license" + license.getLicenseID() + ". Wrong security attributes.");
      }
    } else {
      throw new LicenseContentException("Error while verifying license" + license.getLicenseID() + ". Cannot use license security attributes.");
    }
  }

  /**
  * Verify an installed license.
  *
  * @throws  LicensingException
  *         - when there are problems with the key store,cipher etc.
  * @throws LicenseContentException
  *         - when the license content does not comply with legal desiderata
  * @throws LicenseNotInstalledException
  *         - when one wants to verify a non-existent license
  * @throws SystemDateException
  *         - when the system date has been moved backwards
  * @throws TrialExpiredException
  *         - when the license extracted has expired
  * @throws LicenseVersionException
  * @throws LicenseVerificationException
  */
  public boolean verify() throws LicenseContentException, LicenseNotInstalledException, LicensingException, SystemDateException, TrialExpiredException, LicenseVersionException, LicenseVerificationException {
    Preferences prefs = securityStore.getProductPreferences();
    Vector<Version> childLicVersions = new Vector<Version>();
    Version selectedVersion = null;
    Version currentVersion = null;
    String[] childrenNames = null;

    try {
      currentVersion = new Version(productVersion);
    }
    catch (InvalidOptionException ex) {
      throw new LicensingException("The product version is not valid.", 2, "ERROR_VERSION_NOT_VALID");
    }

    try {
      childrenNames = prefs.childrenNames();
    }
    catch (BackingStoreException ex) {
      throw new LicensingException("Cannot read security attributes.", ex, 201, "ERROR_VERIFY_CHECK_USER_READ_RIGHTS");
    }
    if (childrenNames != null) {
      // Only child node names that are canonical version strings are kept. A name whose parsed
      // Version prints differently is skipped.
      for (String childName : childrenNames) {
        Version childVersion = null;
        try {
          childVersion = new Version(childName);
        }
        catch (InvalidOptionException e) {
        }
        if (childVersion != null && childVersion.toString().equals(childName)) {
          childLicVersions.add(childVersion);
        }
      }
      // An exact match with the current product version wins at once. Otherwise the highest child
      // version holding a license usable by this product is chosen.
      for (Version childVersion : childLicVersions) {
        LicenseContent licCont = loadLicenseForVersion(childVersion.toString());
        if (licCont == null) {
          continue;
        }
        if (currentVersion.equals(childVersion)) {
          selectedVersion = currentVersion;
          break;
        }
        if (selectedVersion == null) {
          selectedVersion = new Version(childVersion);
        } else {
          if (selectedVersion.compareTo(childVersion) < 0) {
            selectedVersion = childVersion;
          }
        }
      }
      if (selectedVersion != null) {
        try {
          return verifyForVersion(selectedVersion.toString());
        }
        catch (TrialExpiredException e) {
          try { updateSecurityTable(); } catch (Exception ex) { }
          throw e;
        }
        catch (LicenseVerificationException lve) {
          try { updateSecurityTable(); } catch (Exception ex) { }
          throw lve;
        }
      }
    }

    // No compatible license was found. The table is re-targeted to the current version to tell
    // "data present but invalid" apart from "nothing installed".
    prepareForVersion(productVersion);
    if (checkSecurityTable()) {
      throw new LicensingException("License is installed for this product, but data is not valid.", 202,
          "ERROR_VERIFY_INSTALLED_LICENSE_NOT_VALID");
    } else {
      // Reaching this branch means the table has no data for this version. A successful delete is
      // reported as incompatible licenses, a failed one as no license.
      if (clearSecurityData()) {
        //License is installed for this product, but not compatible with this version
        throw new LicensingException("Found installed licenses, but none is compatible.", 203,
            "ERROR_VERIFY_INSTALLED_LICENSE_NOT_COMPATIBLE");
      } else {
        throw new LicenseNotInstalledException("No license is installed.");
      }
    }
  }

  /**
  * Verify an installed license for a specific version.
  *
  * @param version
  * @return <code>true</code> if the license was verified
  * @throws  LicensingException
  *         - when there are problems with the key store,cipher etc.
  * @throws LicenseContentException
  *         - when the license content does not comply with legal desiderata
  * @throws LicenseNotInstalledException
  *         - when one wants to verify a non-existent license
  * @throws SystemDateException
  *         - when the system date has been moved backwards
  * @throws TrialExpiredException
  *         - when the license extracted has expired
  * @throws LicenseVersionException
  * @throws LicenseVerificationException
  */
  private boolean verifyForVersion(String version) throws LicenseContentException, LicenseNotInstalledException, LicensingException, SystemDateException,
      TrialExpiredException, LicenseVersionException, LicenseVerificationException {
    boolean outcome = false;
    securityStore = SecurityStore.getInstance(companyName, productName, version, installationType, storageTag);
    preferences = securityStore.getPreferences();
    loadVerifiedLicense(preferences.getByteArray(LICENSE_DATA_KEY, null), preferences.get(LICENSE_DATA_KEY, null));
    if (licenseContent != null) {
      //get License object which will be later used, when the license version will be checked
      license = (License)licenseContent.getExtra();

      // The install date is checked only for trial licenses, or when system date checking was
      // switched on through the options.
      if (checkSystemDate || license.getLicenseType().isTrial()) {
        checkInstallDate();
      }
      // The table is re-targeted to the verified version before its data is read below.
      prepareForVersion(version);

      boolean securityDataExistInTable = false;
      boolean securityDataExistForInstall = false;

      //read data from security table and preferences
      securityDataExistInTable = securityTable.hasSecurityData();
      securityDataExistForInstall = securityTable.hasInstallData();
      if (securityDataExistInTable && securityDataExistForInstall) {
        boolean isDateOk = true;
        if (checkSystemDate || license.getLicenseType().isTrial()) {
          isDateOk = checkSystemDate();
        }

        if (isDateOk) {
          Version licenseUpgradeVersionTo = null;
          Version pversion = null;

          try {
            pversion = new Version(productVersion);
          }
          catch (InvalidOptionException ex) {
            //should be sure because of validation
          }
          Version lversion = license.getVersion();
          Version oneDayByOneVersion = license.getUpgradeVersionTo();

          if (pversion.compareTo(lversion) != 0) {
            licenseUpgradeVersionTo = license.getUpgradeVersionTo();
            if (licenseUpgradeVersionTo == null) {
              throw new LicenseVersionException("Error while verifying license " + license.getLicenseID() + ". This license (for version " + lversion
                  + ") is not compatible with version " + pversion + ".");
            }
            if (licenseUpgradeVersionTo.compareTo(pversion) == -1) {
              throw new LicenseVersionException("Error while verifying license " + license.getLicenseID() + ". This license can be used up to "
                  + licenseUpgradeVersionTo + " version only. The current product version is " + pversion + ".");
            }
            if (pversion.compareTo(lversion) == -1) {
              throw new LicenseVersionException("Error while verifying license " + license.getLicenseID() + ". This license cannot be used to product versions "
                  + "prior to " + lversion + ". The current product version is " + pversion + ".");
            }
          }
          updateSecurityTable();

          outcome = true;
        }
      } else {
        //the table contains data, but not the installation data
        if (securityDataExistInTable && !securityDataExistForInstall) {
          throw new LicenseContentException("Error while verifying license " + license.getLicenseID()
              + ". The license is not correctly installed or the license information have been tampered with.");
        }
      }
    }

    return outcome;
  }

  /**
   * Prepare the security store, security table and other values needed for security information reading/writing
   * @param componentVersion - the product version
   */
  private void prepareForVersion(String componentVersion) {
    //1. Compute the product location if necessary
    this.checkedVersion = componentVersion;
    String securityTableLocation = null;
    String alternateName = options.expand(new EncodedText(options.get(ALT_NAME_KEY)).toString());
    if (alternateName == null) {
      alternateName = ALT_NAME_DEFAULT;
    }

    alternateName = options.replaceVariable("product.name", productName, alternateName);
    alternateName = options.replaceVariable("company.name", companyName, alternateName);
    alternateName = options.replaceVariable("product.version", componentVersion, alternateName);
    alternateName = options.expand(alternateName);
    switch(installationType) {
      case CURRENT_USER:
        String path = null;
        if (PlatformUtil.usesUserPath()) {
          path = options.get(USER_PATH_KEY);
        } else {
          if (PlatformUtil.usesSharedPath()) {
            path = options.get(SHARED_PATH_KEY);
          } else {
            path = options.get(SYSTEM_PATH_KEY);
          }
        }

        path = options.expand(new EncodedText(path).toString());
        securityTableLocation = options.replaceVariable("product.name", productName, path);
        securityTableLocation = options.replaceVariable("product.version", componentVersion, securityTableLocation);
        securityTableLocation = options.replaceVariable("company.name", companyName, securityTableLocation);
      break;
      case ALL_USERS:
        securityTableLocation = installationFolder;
      break;
    }
    securityStore = SecurityStore.getInstance(companyName, productName, componentVersion, installationType, storageTag);
    preferences = securityStore.getPreferences();
    securityTable = new SecurityTable(productName, securityTableLocation, alternateName, storageTag);
  }

  /**
  * Updates the security table with the verify date.
  *
  * @throws  LicensingException
  *         - when there are problems with the key store, cipher etc.
  *
  */
  private void updateSecurityTable() throws LicensingException {
    Date currentDate = null;
    SimpleDateFormat formatter = null;

    //get the date
    currentDate = new Date();
    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    Hashtable data = securityTable.readData();
    if (data != null) {
      //check if the install date in the file and the one from the preferences file are matching
      try {
        if (installDate == null) {
          byte[] secValue = null;
          String dateString = null;
          Date prefsDate = null;
          //try to read date from preferences
          try {
            if (preferences.nodeExists("")) {
              secValue = preferences.getByteArray(INSTALL_DATE_KEY, null);
            }
          }
          catch (BackingStoreException ex) {
            secValue = null;
          }
          dateString = licenseCipher.decrypt(secValue);
          if (dateString != null) {
            prefsDate = formatter.parse(dateString);
          }
          installDate = prefsDate;
        }
        // The install date held in memory (or decrypted from preferences) must equal the one in
        // the table file to the same millisecond. Any mismatch or a missing value fails
        // verification.
        if (installDate == null || installDate.compareTo(formatter.parse((String)data.get(INSTALL_DATE_KEY))) != 0) {
          throw new LicensingException("The security attributes verification failed.", 202,
              "ERROR_VERIFY_INSTALLED_LICENSE_NOT_VALID");
        }
      }
      catch (ParseException ex) {
        throw new LicensingException("The security attributes verification failed.", 202,
            "ERROR_VERIFY_INSTALLED_LICENSE_NOT_VALID");
      }
      securityTable.setData(data);

      // The verify date is replaced in place. A missing entry, or an add that returns false, means
      // the table does not have the shape written by registerInstallation.
      if (securityTable.removeEntry(LicensingClient.VERIFY_DATE_KEY)) {
        // add the verify date attribute to the security table
        boolean keyAdded = securityTable.addEntry(LicensingClient.VERIFY_DATE_KEY, formatter.format(currentDate));
        if (keyAdded) {
          //write security table
          securityTable.write();
        } else {
          throw new LicensingException(LicensingClient.VERIFY_DATE_KEY + " has already been added into security table.",
              306, "ERROR_SECURITY_DUPLICATE_INFORMATION");
        }
      } else {
        throw new LicensingException("Cannot perform license security operations.", 305,
            "ERROR_SECURITY_MISSING_INFORMATION");
      }
    } else {
      throw new LicensingException("No information found.", 307, "ERROR_SECURITY_NO_INFORMATION");
    }
  }

  /**
  * Checks the existence of the security table and security preferences.
  *
  * @return <code>true</code> if security table and preferences exist
  */
  private boolean checkSecurityTable() {
    // Reset plus two empty entries turns the table into a probe for its on-disk data. Its
    // in-memory entries are replaced as a side effect.
    securityTable.reset();
    securityTable.addEntry(INSTALL_DATE_KEY, "");
    securityTable.addEntry(VERIFY_DATE_KEY, "");
    return securityTable.hasSecurityData();
  }

  /**
  * Check if the product was previously installed for the product version.
  * A product is installed if:
  *            - the security table file is located into product installation folder for ALL_USERS or in a known location for CURRENT_USER
  *            - or the product version node in the current user preferences, or in the system preferences, contains license data
  *              or an install date
  *
  * @return true if the product is installed for installation version
  */
  public boolean isInstalled() {
    return isInstalledForVersion(productVersion);
  }

  /**
  * Check if the product was previously installed for the version given as parameter.
  * A product is installed if:
  *            - the security table file is located into product installation folder for ALL_USERS or in a known location for CURRENT_USER
  *            - or the product version node in the current user preferences, or in the system preferences, contains license data
  *              or an install date
  *
  * @param version
  * @return true if the product is installed for version
  */
  public boolean isInstalledForVersion(String version) {
    boolean isInstalled = false;

    String prod = null;
    Preferences preferences = null;

    String path = null;
    switch(installationType) {
      case CURRENT_USER:
        if (PlatformUtil.usesUserPath()) {
          path = options.get(USER_PATH_KEY);
        } else {
          if (PlatformUtil.usesSharedPath()) {
            path = options.get(SHARED_PATH_KEY);
          } else {
            path = options.get(SYSTEM_PATH_KEY);
          }
        }
        path = options.expand(new EncodedText(path).toString());
        prod = options.replaceVariable("product.name", productName, path);
        prod = options.replaceVariable("product.version", version, prod);
        prod = options.replaceVariable("company.name", companyName, prod);
      break;
      case ALL_USERS:
        prod = installationFolder;
      break;
    }

    //check if the product was already installed for this product version
    path = options.expand(new EncodedText(options.get(ALT_NAME_KEY)).toString());
    if (path == null) {
      path = ALT_NAME_DEFAULT;
    }
    path = options.replaceVariable("product.name", productName, path);
    path = options.replaceVariable("company.name", companyName, path);
    path = options.replaceVariable("product.version", version, path);
    path = options.expand(path);

    // Checks the table file under the resolved folder first, then falls back to the preferences
    // node company/product/version/tag. Either license data or an install date there counts as
    // installed.
    prod += File.separator;
    prod += path;
    File activeLicFile = new File(prod);
    //file exists on the file system
    if (activeLicFile.exists()) {
      isInstalled = true;
    } else {
      prod = companyName + "/" + productName + "/" + version + "/" + storageTag;
      // The user or system preferences root is chosen to match the installation type, mirroring
      // where registerInstallation writes.
      if (installationType.name().equals(InstallationType.CURRENT_USER.name())) {
        preferences = Preferences.userRoot().node(prod);
      } else {
        preferences = Preferences.systemRoot().node(prod);
      }
      try {
        if (preferences != null && preferences.nodeExists("")) {
          String activationData = preferences.get(LicensingClient.LICENSE_DATA_KEY, null);
          // the license is stored in preferences, which means the product was already installed for the
          //current product version
          if (activationData != null) {
            isInstalled = true;
          }
          activationData = preferences.get(LicensingClient.INSTALL_DATE_KEY, null);

          // the install date is stored in preferences, which means the product was already installed for the
          //current product version
          if (activationData != null) {
            isInstalled = true;
          }
        }
      }
      catch (BackingStoreException ex) {
        //just return false
      }
    }

    return isInstalled;
  }

  /**
  * Compares the install and verify dates from the security table with the current system date.
  *
  * @return <code>true</code> if the system date was not tampered with.
  * @throws  LicensingException
  *         - when the security data is missing or the date format is not valid
  * @throws SystemDateException
  *         - when the system tampering is detected
  *
  */
  private boolean checkSystemDate() throws LicensingException, SystemDateException {
    boolean retCode = true;
    Hashtable data = securityTable.readData();
    if (data == null || data.size() == 0) {
      throw new LicensingException("Security information cannot be read.", 307, "ERROR_SECURITY_NO_INFORMATION");
    } else {
      String installDate = (String)data.get(INSTALL_DATE_KEY);
      String previousVerificationDate = (String)data.get(VERIFY_DATE_KEY);

      if (installDate == null || previousVerificationDate == null) {
        throw new LicensingException("Information are missing.", 305,
            "ERROR_SECURITY_MISSING_INFORMATION");
      } else {
        try {
          Date now = new Date();
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
          formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

          Date installDateDate = formatter.parse(installDate);
          Date verifyDateDate = formatter.parse(previousVerificationDate);

          // The margin is in milliseconds and widens "now" forward. With a margin of 5000, a
          // stored date up to 5 s in the future is still accepted.
          long futureLong = now.getTime() + timeIntervalMargin;
          Date futureDate = new Date(futureLong);

          // The install time minus the last verify time. It is normally zero or negative, because
          // verifying happens after installing. For example, with a margin of 60000 ms, an install
          // at 10:00:30 and a verify at 10:00:00 give 30000, which falls into case a.
          long secToInstallInt = installDateDate.getTime() - verifyDateDate.getTime();
          //installDate and previousVerificationDate are user generated data
          //which must be checked.
          //a. install date and verify date are equal, or differ by less than the margin:
          //only the install date is compared with the current date
          //b. otherwise the verify date is compared with the current date and with the install date
          if (installDateDate.equals(verifyDateDate) || secToInstallInt < timeIntervalMargin && secToInstallInt > 0) {
            if (installDateDate.after(futureDate)) {
              throw new SystemDateException("System date modification detected. The system date is before the installation date of the application.");
            }
          } else { //b.
            // Case b rejects a last verify later than now + margin, and an install later than the
            // verify. Either means the clock was moved backwards. Both dates come from the table
            // file.
            if (verifyDateDate.after(futureDate) || installDateDate.after(verifyDateDate)) {
              //previous check date is after current check date, which means system date was set backwards;
              //installation date is later than verify date which means system date was set backwards
              throw new SystemDateException("System date modification detected.");
            }
          }
        }
        catch (ParseException ex) {
          throw new LicensingException("Invalid license enforcement date.", 308, "ERROR_SECURITY_DATA_INVALID");
        }
      }
    }
    return retCode;
  }

  /**
  * Return whether the feature received as parameter and its assigned value
  * are valid as a pair belonging to the license or not.
  *
  * @param featureName
  * @param component
  * @return <code>true</code> if the feature has the given value
  * @throws MissingOptionException
  *            - if the feature name is null
  * @throws LicenseStateException
  *            - if a verification method is not called before
  */
  public boolean verifyFeature2(String featureName, String component) throws MissingOptionException, InvalidFeatureException, LicenseStateException {
    ProductFeatures productFeatures = null;
    Edition edition = null;
    boolean isVerified = false;

    if (checkFeatureName(featureName)) {
      if (licenseContent != null) {
        if (license != null) {
          edition = license.getEdition();
          if (edition != null) {
            productFeatures = edition.getProductFeatures();
            if (productFeatures != null) {
              Feature f = productFeatures.getFeature(featureName);
              if (f != null) {
                // A feature without a value matches only a null component. Otherwise the value's
                // equals decides.
                if (f.getValue() == null) {
                  isVerified = (component == null);
                } else {
                  isVerified = f.getValue().equals(component);
                }
              } else {
                throw new InvalidFeatureException("Error for license " + license.getLicenseID() + ". Invalid feature: " + featureName);
              }
            }
          }
        }
      } else {
        throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
            + "called before you can use the verifyFeature() method.");
      }
    }

    return isVerified;
  }

  /**
  * Return whether the feature received as parameter and its assigned value
  * are valid as a pair belonging to the license or not.
  *
  * @param featureName
  * @param value
  * @return <code>true</code> if the feature has the given integer value
  * @throws MissingOptionException
  *            - if the feature name is null
  * @throws LicenseStateException
  *            - if a verification method is not called before
  */
  public boolean verifyIntegerFeature(String featureName, int value) throws MissingOptionException, LicenseStateException, InvalidFeatureException {
    ProductFeatures productFeatures = null;
    Edition edition = null;
    boolean isVerified = false;

    if (checkFeatureName(featureName)) {
      if (licenseContent != null) {
        if (license != null) {
          edition = license.getEdition();
          if (edition != null) {
            productFeatures = edition.getProductFeatures();
            if (productFeatures != null) {
              Feature f = productFeatures.getFeature(featureName);
              if (f != null) {
                // A feature without a value never matches an integer.
                if (f.getValue() == null) {
                  isVerified = false;
                } else {
                  try {
                    // A value that is not an Integer ends up in the catch block and is reported as
                    // an invalid feature.
                    isVerified = ((Integer)f.getValue()).intValue() == value;
                  }
                  catch (Exception ex) {
                    throw new InvalidFeatureException(ex.getLocalizedMessage());
                  }
                }
              } else {
                throw new InvalidFeatureException("Error for license " + license.getLicenseID() + ". Invalid feature: " + featureName);
              }
            }
          }
        }
      } else {
        throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
            + "called before you can use the verifyFeature() method.");
      }
    }

    return isVerified;
  }

  /**
  * Get the type of license previously verified/installed
  *
  * @return
  *         Trial Or Production
  * @throws LicenseStateException
  *         - if a verification method is not called before
  */
  public LicenseType getLicenseType() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getLicenseType();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseType() method.");
    }
    return null;
  }

  /**
  * Get the installation date of the last verified/installed license.
  * @return the installation date or <code>null</code>
  */
  public Date getLicenseInstallationDate2() throws LicenseStateException {
    if (licenseContent == null) {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseInstallationDate() method.");
    } else {
      return this.installDate;
    }
  }

  /**
  * Get the number of trial days of the license previously verified/installed
  *
  * @return The number of trial days or 0 if the license is not trial.
  * @throws LicenseStateException
  *         - when a verification method is not called before.
  */
  public int getLicenseTrialDays2() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        if (license.getLicenseType().isTrial()) {
          return license.getTrialDays();
        }
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseTrialDays() method.");
    }

    return 0;
  }

  /**
  * Returns the custom data of the license.
  *
  * @return
  *            The custom data
  * @throws
  *            LicenseStateException
  *            - if a verification method is not called before
  */
  public Object getCustomData() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getCustomData();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getCustomData() method.");
    }
    return null;
  }

  /**
  * Get the value of a feature
  *
  * @param featureName - the name of the feature whose value is to be returned
  * @return - the feature value. If the feature has no value, then it returns null
  * @throws MissingOptionException
  * @throws LicenseStateException
  * @throws InvalidFeatureException
  */
  public Object getFeatureValue2(String featureName) throws MissingOptionException, InvalidFeatureException, LicenseStateException {
    ProductFeatures productFeatures = null;
    Edition edition = null;
    Object value = null;

    if (checkFeatureName(featureName)) {
      if (licenseContent != null) {
        if (license != null) {
          edition = license.getEdition();
          if (edition != null) {
            productFeatures = edition.getProductFeatures();
            if (productFeatures != null) {
              Feature f = productFeatures.getFeature(featureName);
              if (f != null) {
                value = f.getValue();
              } else {
                throw new InvalidFeatureException("Error for license " + license.getLicenseID() + ". Invalid feature: " + featureName);
              }
            }
          }
        }
      } else {
        throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
            + "called before you can use the getFeatureValue() method.");
      }
    }
    return value;
  }

  /**
  * Return password status: at least 6 characters, containing both letters and digits.
  *
  * @param password
  * @return <code>true</code> if the password is valid
  */
  private boolean isValidPassword(String password) {
    boolean hasLetters = false;
    boolean hasDigits = false;

    //password null
    if (password == null) {
      return false;
    }

    //password less than 6 characters
    int length = password.length();
    // Any character counts toward the six, but at least one letter and one digit are required. For
    // example, "abc123" passes, while "abcdef" and "12345!" fail.
    if (length < 6) {
      return false;
    }

    char [] passwordChars = password.toCharArray();
    for (int i = 0; i < length; i++) {
      if (Character.isLetter(passwordChars[i])) {
        hasLetters = true;
      } else {
        if (Character.isDigit(passwordChars[i])) {
          hasDigits = true;
        }
      }
    }

    //password has letter and digits
    return (hasLetters && hasDigits);
  }

  /**
  * The getValidMachinesNumber() method returns the number of valid machines for the specified license.
  * Call any verify method before you use this method.
  *
  * @return
  *         The number of valid machines for the specified license which has already been verified.
  * @throws
  *         LicenseStateException
  *         - if a verification method is not called before.
  */
  public int getValidMachinesNumber() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getValidMachinesNumber();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseType() method.");
    }

    return 0;
  }

  /**
  * Get the maximum number of users that can be logged to the specified application on this machine.
  * Call any verify method before you use this method.
  *
  * @return
  *         The number of users for the specified license which has already been verified.
  * @throws  LicenseStateException
  *         - if a verification method is not called before.
  */
  public int getValidUsersNumber() throws LicenseStateException {
    if (licenseContent != null) {
      if (license != null) {
        return license.getValidUsersNumber();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseType() method.");
    }

    return 0;
  }

  /**
  * Returns the support interval begin date.
  *
  * @return support interval begin date
  * @throws  LicenseStateException
  *         - if a verification method is not called before.
  */
  public Date getSupportFrom() throws LicenseStateException {
    if (licenseContent != null) {
      // Unlike the other getters, this assumes license is non-null whenever content exists.
      if (license.getSupportFrom() != null) {
        return license.getSupportFrom();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseType() method.");
    }

    return null;
  }

  /**
  * Returns the support interval end date.
  *
  * @return support interval end date
  * @throws  LicenseStateException
  *         - if a verification method is not called before.
  */
  public Date getSupportTo() throws LicenseStateException {
    if (licenseContent != null) {
      if (license.getSupportTo() != null) {
        return license.getSupportTo();
      }
    } else {
      throw new LicenseStateException("LicensingClient.install(String) or LicensingClient.verify() must be "
          + "called before you can use the getLicenseType() method.");
    }

    return null;
  }
}
