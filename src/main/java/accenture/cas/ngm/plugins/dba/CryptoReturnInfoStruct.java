package accenture.cas.ngm.plugins.dba;

/**
 * The answer of DBAdapter.EncryptString and DecryptString, built by the native side.
 */
public class CryptoReturnInfoStruct {
}
