package org.briteria.crypt;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import org.briteria.framework.AppRuntimeException;

class RootKey {

    private Key key;

    /**
     * Create a root key from root components. The last component is used
     * as the salt, the others are combined into the password.
     *
     * @param components list of root components.
     * @param iterations number of hash iterations.
     * @param keyLen length of key.
     */
    public RootKey(RootKeyComponent[] components, int iterations, int keyLen) {
        if (components.length < 2)
            throw new AppRuntimeException("Param illegal");

        // With two components the loop does nothing and the password is the first component alone.
        int last = components.length - 1;
        String salt = components[last].getValue();
        RootKeyComponent nComp = components[0];
        for (int i = 1; i < last; i++)
            nComp = nComp.combine(components[i]);

        try {
            // The salt is the UTF-8 bytes of the last component; every other component goes into
            // the password.
            key = KeyGen.genKey(nComp.getValue().toCharArray(), salt.getBytes("UTF-8"), iterations, keyLen);
        } catch (UnsupportedEncodingException ex) {
            throw new AppRuntimeException(ex);
        }
    }

    public Key getKey() {
        return key;
    }
}
