/*
 * Keeps one RSA key pair per alias in the Android Key Store and uses it to encrypt strings to
 * Base64 text and decrypt them back. The constructor either generates the pair with a self-signed
 * certificate valid for 25 years or loads the existing one, so the same alias gives back the same
 * keys on later constructions. encryptString uses the public key and decryptString the private
 * key, both with the same RSA PKCS#1 padding and UTF-8, so decryptString reverses encryptString
 * for the same alias.
 */
package accenture.cas.ngm.plugins.keychainutil;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public final class KeyStorage {
    private static final String TAG = KeyStorage.class.getSimpleName();
    /**
     * PKCS#1 v1.5 padding limits one encryption to the modulus size minus 11 bytes; for example, a
     * 2048-bit key allows 256 - 11 = 245 bytes of UTF-8 text.
     */
    private static final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final int CERT_YEARS = 25;
    private static final String DISTINGUISHED_NAME = "CN=Sample Name, O=Android Authority";
    private static final String RSA = "RSA";
    private static final String UTF_8 = "UTF-8";
     
    /**
     * Both keys are assigned in each constructor branch, either from a new pair or from the stored
     * entry.
     */
    private final RSAPublicKey publicKey;
    private final Key privateKey;
 
    // Creates a public and private key and stores it using the Android Key
    // Store, so that only this application will be able to access the keys.
    public KeyStorage(final Context context, final String alias, final boolean needEncryption) throws KeyStoreException, CertificateException,
        NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableEntryException {
        
    	KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android Key Store needs load(null) before use, since it has no password or stream to
        // read.
        keyStore.load(null);
         
        // Create new key if needed
        if (!keyStore.containsAlias(alias)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate runs from now to the same moment 25 years later.
            end.add(Calendar.YEAR, CERT_YEARS);
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal(DISTINGUISHED_NAME))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime());
            
            if (needEncryption) {
            	builder = builder.setEncryptionRequired();
            }
            KeyPairGeneratorSpec spec = builder.build();
            // Generating through the AndroidKeyStore provider stores the pair under the spec's
            // alias, so no separate save step follows.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA, ANDROID_KEY_STORE);
            generator.initialize(spec);
            KeyPair keyPair = generator.generateKeyPair();
            publicKey = (RSAPublicKey) keyPair.getPublic();
            privateKey = keyPair.getPrivate();
        } else {
            // No password is passed. The cast fails with ClassCastException if the alias holds
            // something other than a private-key entry.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            publicKey = (RSAPublicKey) entry.getCertificate().getPublicKey();
            privateKey = entry.getPrivateKey();
        }
    }
 
    // Encrypts the text.
    public String encryptString(final String initialText) {
        try {
            Cipher input = Cipher.getInstance(CIPHER_TYPE);
            input.init(Cipher.ENCRYPT_MODE, publicKey);
 
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream =
                    new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(initialText.getBytes(UTF_8));
            // Closing the cipher stream runs the final cipher step; until then the output buffer
            // holds no ciphertext.
            cipherOutputStream.close();
 
            byte [] vals = outputStream.toByteArray();
            // Base64.DEFAULT adds line breaks, which the Base64.decode in decryptString accepts.
            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (NoSuchPaddingException e) {
            // Every checked crypto or I/O failure becomes an unchecked IllegalArgumentException,
            // so callers need no throws clause.
            throw new IllegalArgumentException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
     
    // Decrypts the text.
    public String decryptString(final String cipherText) {
        try {
            Cipher output = Cipher.getInstance(CIPHER_TYPE);
            output.init(Cipher.DECRYPT_MODE, privateKey);
 
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            // Collects the decrypted bytes one at a time in a growable list, then copies them into
            // an array of the exact size.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
 
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
 
            // Decodes with UTF-8 to match encryptString.
            return new String(bytes, 0, bytes.length, UTF_8);
        } catch (NoSuchPaddingException e) {
        	throw new IllegalArgumentException(e);
        } catch (NoSuchAlgorithmException e) {
        	throw new IllegalArgumentException(e);
        } catch (InvalidKeyException e) {
        	throw new IllegalArgumentException(e);
        } catch (IOException e) {
        	throw new IllegalArgumentException(e);        }
    }
}
