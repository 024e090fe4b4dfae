/*
 * Maps algorithm names to implementing class names, both in this provider and in a static table
 * that getInstance uses to create objects by reflection. getRawKey and checkIV are helpers the
 * ciphers call while setting up keys and IVs.
 */
package ids.security;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Properties;

/**
* <p>
* This is an implementation of the Provider class for
* the IDS Java software security algorithms.  The intent of
* this provider is to switch algorithms for the Cipher and
* MessageDigest classes.
*/
public class IDS extends Provider {

   /**
    * Filled once at class load, so getInstance works without creating a provider.
    */
   private static Properties self = new Properties();
   static {
      init(self);
   }

   public IDS() {
      super("IDS",4.0,"IDS Software Security Provider Version 4.0.");
      init(this);
   }

   private static void init(Properties self) {
      self.put("Cipher.DES/CBC/NONE","ids.security.DES");
      self.put("Cipher.3DES/CBC/NONE","ids.security.DES3");
      self.put("Cipher.DES40/CBC/NONE","ids.security.DES");
      self.put("Cipher.BLOWFISH/CBC/NONE","ids.security.Blowfish");
      self.put("Cipher.NULL/ECB/NONE","ids.security.Null");
      self.put("MessageDigest.MD5","ids.security.MD5");
      self.put("MessageDigest.SHA","ids.security.SHA");
   }

   public static byte[] getRawKey(Key key) throws InvalidKeyException {
     // Only keys reporting the format RAW are accepted; their encoded bytes are the key material.
     if(!key.getFormat().equals("RAW"))
        throw new InvalidKeyException("RAW key format required.");
     return key.getEncoded();
   }

   public static void checkIV(FeedbackCipher cipher) {
     byte b[] = cipher.getInitializationVector();
     int len = cipher.getInitializationVectorLength();
     if(b == null || b.length != len)
        cipher.setInitializationVector(new byte[len]);
   }     

   public static Object getInstance(String alg) throws NoSuchAlgorithmException {
      try {
         String cls;
         // A name missing from the table is tried directly as a class name, for example
         // "ids.security.MD5".
         if ((cls = self.getProperty(alg)) == null)
             cls = alg;

         return Class.forName(cls).newInstance();
      } catch(Exception ex) {
      }
      // Any lookup, loading or instantiation failure ends here as a NoSuchAlgorithmException.
      throw new NoSuchAlgorithmException(alg);
   }
}
