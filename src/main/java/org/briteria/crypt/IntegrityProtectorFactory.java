/*
 * Maps algorithm names to IntegrityProtector classes and builds a new instance on every call. The
 * no-argument get reads the algorithm name from the crypt_integrity_protect_algorithm property,
 * with HmacSHA256 as the default. The registry holds one entry, filled in the static block.
 */
package org.briteria.crypt;

import java.util.HashMap;
import java.util.Map;

import org.briteria.framework.AppProperties;
import org.briteria.framework.AppRuntimeException;

public class IntegrityProtectorFactory {
    public static final String HMAC_SHA256 = "HmacSHA256";
    /**
     * 此Map:
     *  key是指摘要算法
     *  value是指 IntegrityProtector
     */
    private static Map<String,Class<?>> registry = new HashMap<String,Class<?>>();
    static{
        registry.put(HMAC_SHA256,HMACIntegrityProtector.class);
    }

    public static IntegrityProtector get() throws AppRuntimeException{
        String defAlgm = AppProperties.get("crypt_integrity_protect_algorithm",HMAC_SHA256);
        return get(defAlgm);
    }

    public static IntegrityProtector get(String algm) throws AppRuntimeException{
        if (algm == null || algm.isEmpty()){
            throw new AppRuntimeException("Wrong Param: algorithm is null or empty");
        }
        // Lookup is by exact, case-sensitive name, and an unregistered name throws.
        Class<?> clazz = registry.get(algm);
        if (clazz == null){
            throw new AppRuntimeException("Unsupported IntegrityProtector Algorithm: " + algm);
        }
        try{
            // This needs an accessible no-argument constructor. Each call returns a separate
            // object.
            return clazz.asSubclass(IntegrityProtector.class).newInstance();
        }catch(Exception e){
            throw new AppRuntimeException(e);
        }
    }
}
