/*
 * Converts Serializable objects to strings of lowercase letters and back, so they can be stored as
 * string preferences. serialize writes the object with Java serialization and encodes each byte as
 * two letters; deserialize decodes the letters and then reads the object back.
 */
package com.huawei.ahdp.fdRedir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {
    // Each byte is stored as two letters 'a'..'p', high nibble first.
    public static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            // The first letter gives the high nibble and the second adds the low one: "dm" is 3
            // shifted to 0x30, plus 12, which gives 0x3C.
            bytes[(i / 2)] = ((byte)((byte)(str.charAt(i) - 'a') << 4));
            bytes[(i / 2)] = ((byte)((byte)(str.charAt(i + 1) - 'a') + bytes[(i / 2)]));
        }
        return bytes;
    }

    public static Object deserialize(String str)
            throws IOException, ClassNotFoundException {
        // Null or empty input gives null, which mirrors serialize returning "" for a null object.
        if ((str == null) || (str.length() == 0)) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodeBytes(str));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

        return objectInputStream.readObject();
    }

    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // The mask after the shift drops sign extension, so byte -1 (0xFF) encodes as "pp".
            strBuf.append((char)(97 + ((bytes[i] >> 4) & 0xF)));
            strBuf.append((char)(97 + (bytes[i] & 0xF)));
        }
        return strBuf.toString();
    }

    public static String serialize(Serializable obj)
            throws IOException {
        if (obj == null) {
            return "";
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

        objectOutputStream.writeObject(obj);
        // Closing flushes the buffered data, so toByteArray sees the complete stream.
        objectOutputStream.close();
        return encodeBytes(byteArrayOutputStream.toByteArray());
    }
}
