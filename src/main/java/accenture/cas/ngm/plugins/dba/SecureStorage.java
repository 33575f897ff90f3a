/*
 * Wraps a SecureStorageImp built with SecureStorageConfiguration.ALIAS and passes string reads,
 * writes and deletes through to it. init must run first because it creates the wrapped object; the
 * other methods use that object directly.
 */
package accenture.cas.ngm.plugins.dba;

import android.content.Context;

public class SecureStorage
{
    //Methods
    public Boolean init(Context context)
    {
        mSecureStorageImp = new SecureStorageImp(SecureStorageConfiguration.ALIAS, context);
        Boolean blockFound = mSecureStorageImp.init();
        return blockFound;
    }


    public String getValue(String keyIn, String defaultValue)
    {
        return mSecureStorageImp.getStringValue(keyIn, defaultValue);
    }


    public Boolean setValue(String key, String value)
    {

        return mSecureStorageImp.setStringValue(key, value);
    }

    public Boolean deleteValue(String key)
    {
        return mSecureStorageImp.deleteValue(key);

    }

    //Members
    private SecureStorageImp mSecureStorageImp;

}
