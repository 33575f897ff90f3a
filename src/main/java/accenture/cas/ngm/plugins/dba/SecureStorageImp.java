/*
 * Stores string values by key in one private SharedPreferences file, and at init chooses between a
 * plain store and one that encrypts with an RSA key pair held in the Android keystore. The outer
 * class builds that strategy in init and forwards set, get and delete to it, turning any exception
 * into a logged error and a fallback result: false, or the caller's default. init must run before
 * the other calls, because mSS is only assigned there. The encrypting subclass reuses the plain
 * class's preference access and only transforms values on the way in and out. Delete is not
 * overridden, so it removes an entry whichever strategy wrote it.
 */
package accenture.cas.ngm.plugins.dba;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecureStorageImp {
    /**
     * Labels the log lines written when a forwarded call throws.
     */
    public static final String TAG = "SecureStorageImp";

    /**
     * Plain strategy, used below API 18, which stores values exactly as given. Each call reopens
     * the preferences by name, so it keeps no state beyond the outer mContext. The wide throws
     * clauses let the encrypting subclass override with the same signatures.
     */
    private class SecureStorageVanilla {

        /**
         * Has nothing to prepare, so it reports success; the subclass calls it first and stops if
         * it returns false.
         */
        public Boolean init()
                throws KeyStoreException,
                NoSuchAlgorithmException,
                CertificateException,
                IOException,
                UnrecoverableEntryException,
                NoSuchProviderException,
                InvalidAlgorithmParameterException {

            return true;

        }

        Boolean setStringValue(String key, String value)
                throws NoSuchAlgorithmException,
                NoSuchProviderException,
                NoSuchPaddingException,
                IllegalBlockSizeException,
                BadPaddingException,
                InvalidKeyException,
                CertificateException,
                UnrecoverableEntryException,
                KeyStoreException,
                IOException {

            SharedPreferences preferences = mContext.getSharedPreferences(SecureStorageConfiguration.SECUREDPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key,value);
            // commit writes synchronously and its success flag becomes the result. A null value
            // removes the key, since the Editor treats putString with null like remove.
            return edit.commit();

        }

        private Boolean deleteValue(String key)
                throws NoSuchAlgorithmException,
                NoSuchProviderException,
                NoSuchPaddingException,
                IllegalBlockSizeException,
                BadPaddingException,
                InvalidKeyException,
                CertificateException,
                UnrecoverableEntryException,
                KeyStoreException,
                IOException {

            SharedPreferences preferences = mContext.getSharedPreferences(SecureStorageConfiguration.SECUREDPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove(key);
            return edit.commit();

        }


        String getStringValue(String key, String defaultValue)
                throws NoSuchAlgorithmException,
                NoSuchProviderException,
                NoSuchPaddingException,
                InvalidKeyException,
                CertificateException,
                UnrecoverableEntryException,
                KeyStoreException,
                IOException,
                IllegalBlockSizeException,
                BadPaddingException {

            SharedPreferences preferences = mContext.getSharedPreferences(SecureStorageConfiguration.SECUREDPREFERENCES, Context.MODE_PRIVATE);
            // Returns defaultValue when the key is absent. A non-string value under the key throws,
            // and the public wrapper turns that into defaultValue.
            return preferences.getString(key, defaultValue);

        }
    }

    /**
     * For API 18 and up. init ensures an RSA key pair under mAlias exists in AndroidKeyStore. Values
     * are stored encrypted with its public key, block by block, as Base64, and read back with its
     * private key.
     */
    private class SecureStorageEncryption extends SecureStorageVanilla {


        private SecureStorageEncryption() {
            super();
        }

        /**
         * Runs the base check, then makes sure a key pair exists under mAlias. It generates one
         * only when the pair is missing, so values encrypted earlier stay readable with the same
         * private key.
         */
        @Override
        public Boolean init()
                throws KeyStoreException,
                NoSuchAlgorithmException,
                CertificateException,
                IOException,
                UnrecoverableEntryException,
                NoSuchProviderException,
                InvalidAlgorithmParameterException{

            if (!super.init()) {
                return false;
            }

        /* If mAlias is not present in the keystore, we generate a new key. */
            if (!isAliasAlreadyPresent()) {
            /* Create new key pair with Alias mAlias. */
                Calendar start = new GregorianCalendar();
                Calendar end = new GregorianCalendar();
                // The self-signed certificate is valid from now until the same moment one year
                // later.
                end.add(Calendar.YEAR, 1);

                // Taking the generator from the AndroidKeyStore provider stores the new pair in
                // that keystore under the spec's alias, which is why the returned pair is not
                // kept.
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(SecureStorageConfiguration.TYPE_RSA, SecureStorageConfiguration.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);

                AlgorithmParameterSpec spec = getKeyPairSpec(start, end);
                kpGenerator.initialize(spec);
                kpGenerator.generateKeyPair();

            }

            return true;
        }

        @Override
        Boolean setStringValue(String key, String value)
                throws NoSuchAlgorithmException,
                NoSuchProviderException,
                NoSuchPaddingException,
                IllegalBlockSizeException,
                BadPaddingException,
                InvalidKeyException,
                CertificateException,
                UnrecoverableEntryException,
                KeyStoreException,
                IOException {

            // The public key comes from the certificate of the stored entry; if getEntry finds no
            // entry it returns null, and this line throws.
            RSAPublicKey publicKey = (RSAPublicKey) getEntry().getCertificate().getPublicKey();
            Cipher cipher = Cipher.getInstance(SecureStorageConfiguration.TRANSFORMATION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 padding takes 11 bytes of each block, so longer values go in several blocks.
            return super.setStringValue(key, value == null ? null
                    : Base64.encodeToString(crypt(cipher, value.getBytes(SecureStorageConfiguration.ENCODING_TYPE), blockSize(publicKey) - 11), Base64.NO_WRAP));
        }

        @Override
        String getStringValue(String key, String defaultValue)
                throws NoSuchAlgorithmException,
                NoSuchProviderException,
                NoSuchPaddingException,
                InvalidKeyException,
                CertificateException,
                UnrecoverableEntryException,
                KeyStoreException,
                IOException,
                IllegalBlockSizeException,
                BadPaddingException {

            // Reads the raw Base64 with a null default so a missing key is told apart from a
            // stored value, and defaultValue is returned without opening the keystore.
            String stored = super.getStringValue(key, null);
            if (stored == null) {
                return defaultValue;
            }
            KeyStore.PrivateKeyEntry entry = getEntry();
            Cipher cipher = Cipher.getInstance(SecureStorageConfiguration.TRANSFORMATION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            // Ciphertext is cut at the full modulus length, matching the blocks written by
            // setStringValue. An empty stored string decodes to no bytes and comes back as an
            // empty string.
            return new String(crypt(cipher, Base64.decode(stored, Base64.NO_WRAP), blockSize((RSAPublicKey) entry.getCertificate().getPublicKey())),
                    SecureStorageConfiguration.ENCODING_TYPE);
        }

        /**
         * Byte length of the modulus, rounded up: a 2048-bit modulus gives (2048 + 7) / 8 = 256.
         * Each RSA ciphertext block has this length, while encryption takes 256 - 11 = 245
         * plaintext bytes per block.
         */
        private int blockSize(RSAPublicKey publicKey) {
            return (publicKey.getModulus().bitLength() + 7) / 8;
        }

        /**
         * Runs doFinal on each consecutive slice of at most blockSize bytes and joins the outputs;
         * the last slice may be shorter. doFinal leaves the cipher ready for the next slice with
         * the same key. For example, 500 bytes with blockSize 245 give slices of 245, 245 and 10,
         * which produce 3 × 256 = 768 bytes. Empty input makes no calls and returns an empty
         * array.
         */
        private byte[] crypt(Cipher cipher, byte[] input, int blockSize) throws IllegalBlockSizeException, BadPaddingException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int start = 0; start < input.length; start += blockSize) {
                byte[] block = cipher.doFinal(input, start, Math.min(blockSize, input.length - start));
                output.write(block, 0, block.length);
            }
            return output.toByteArray();
        }

        private KeyStore.PrivateKeyEntry getEntry()
                throws KeyStoreException,
                NoSuchAlgorithmException,
                CertificateException,
                IOException,
                UnrecoverableEntryException {
            // Opens the keystore anew on each call; load(null) must run before entries can be
            // read. Returns null if mAlias has no entry.
            KeyStore keystore = KeyStore.getInstance(SecureStorageConfiguration.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keystore.load(null);
            return (KeyStore.PrivateKeyEntry) keystore.getEntry(mAlias, null);
        }

        @SuppressLint("NewApi")
        private AlgorithmParameterSpec getKeyPairSpec(Calendar start, Calendar end) {
            // Below API 23 the older KeyPairGeneratorSpec builder is used, and from 23 on
            // getKeyPairSpecM builds a KeyGenParameterSpec. Both set the same alias, subject CN,
            // serial number and validity window.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {

                return new android.security.KeyPairGeneratorSpec.Builder(mContext)
                        .setAlias(mAlias)
                        .setSubject(new javax.security.auth.x500.X500Principal("CN=" + mAlias))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

            } else {
                return getKeyPairSpecM(start, end);
            }
        }


        /**
         * Reached only when SDK_INT is at least M; TargetApi lets it refer to the M-only keystore
         * classes.
         */
        @TargetApi(Build.VERSION_CODES.M)
        private AlgorithmParameterSpec getKeyPairSpecM(Calendar start, Calendar end) {

            // The key encrypts and decrypts the stored values with PKCS#1 padding.
            return new android.security.keystore.KeyGenParameterSpec.Builder(
                    mAlias,
                    android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSubject(new javax.security.auth.x500.X500Principal("CN=" + mAlias))
                    .setCertificateSerialNumber(BigInteger.valueOf(1337))
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .build();

        }

        private Boolean isAliasAlreadyPresent()
                throws KeyStoreException,
                NoSuchAlgorithmException,
                CertificateException,
                IOException,
                UnrecoverableEntryException {
        /* Init keyStore with the Android keystore type.  */
            KeyStore keystore = KeyStore.getInstance(SecureStorageConfiguration.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);

            /* Load without params to initialise the keystore.  */
            keystore.load(null);

            // An alias counts as present only if it is listed and its entry can be read. A listed
            // alias with a null entry returns false, and init then generates a new pair under it.
            if (keystore.containsAlias(mAlias)) {
                //noinspection ConstantConditions,RedundantIfStatement
                if (keystore.getEntry(mAlias, null) != null) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Strategy picked by init; it stays null until init runs.
     */
    private SecureStorageVanilla mSS;
    /**
     * Keystore alias of the RSA pair, read by the encrypting strategy for key lookup and
     * generation.
     */
    private String mAlias;
    private Context mContext;

    public SecureStorageImp(String alias, Context context){
        mAlias = alias;
        mContext = context;
    }

    /**
     * Picks the encrypting strategy from API 18 (JELLY_BEAN_MR2) up, and the plain one below. mSS
     * is assigned before its init runs, so if key creation throws, mSS still holds the strategy
     * while false is returned.
     */
    public Boolean init() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mSS = new SecureStorageEncryption();
            }else{
                mSS = new SecureStorageVanilla();
            }
            return mSS.init();

        }catch (Exception e){
            Log.e(TAG, e.toString());
        }

        return false;
    }

    /**
     * Returns false when the strategy throws, including a NullPointerException when init was never
     * called.
     */
    public Boolean setStringValue(String key, String value){
        try {
            return mSS.setStringValue(key, value);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }

        return false;
    }

    /**
     * A missing key and any exception, such as a failed decryption, both give defaultValue.
     */
    public String getStringValue(String key, String defaultValue){
        try {
            return mSS.getStringValue(key,defaultValue);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }

        return defaultValue;
    }

    /**
     * Returns the commit result, or false if anything throws.
     */
    public boolean deleteValue(String key){
        try{
            return mSS.deleteValue(key);
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }

        return false;
    }
}
