/*
 * Hands out a new Crypter for the name "AES_CBC" and rejects any other name, including null, with
 * AppRuntimeException. Each call builds a fresh instance, which rereads its settings.
 */
package org.briteria.crypt;

import org.briteria.framework.AppRuntimeException;

/**
 * 加密器工厂。"AES_CBC" is the one algorithm and the default.
 */
public final class CrypterFactory {
    public static final String AES_CBC = "AES_CBC";

    private CrypterFactory() {
    }

    public static Crypter getCrypter() {
        return getCrypter(AES_CBC);
    }

    public static Crypter getCrypter(String algorithm) {
        if (!AES_CBC.equals(algorithm)) {
            throw new AppRuntimeException("Unsupported Crypter Algorithm: " + algorithm);
        }
        return new Crypter();
    }
}
