package accenture.cas.ngm.plugins.dba;

/**
 * This class holds some configuration constants for encrypted keystore.
 */
public class SecureStorageConfiguration {

    /**
     * The name of the shared preferences file used by the secure storage.
     */
    public static final String SECUREDPREFERENCES = "com.accenture.cas.keystore";

    /**
     * The Algorithm Provider String for the cipher.
     * {@link javax.crypto.Cipher#getInstance(String)}
     */
    public static final String ALGORITHM_PROVIDER = "AndroidOpenSSL";

    /**
     * Encoding type of the keystore entries when saved in file.
     */
    public static final String ENCODING_TYPE = "UTF-8";

    /**
     * The desired Transformation for the cipher.
     * {@link javax.crypto.Cipher#getInstance(String)}.
     */
    public static final String TRANSFORMATION_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * The keystore type used upon initialization of the Keystore.
     * {@link java.security.KeyStore#getInstance(String)}.
     */
    public static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * The desired Algorithm Key generation
     */
    public static final String TYPE_RSA = "RSA";

    /**
     * Alias for the key generation.
     */
    public static final String ALIAS = "casAppCreditialKey";
}
