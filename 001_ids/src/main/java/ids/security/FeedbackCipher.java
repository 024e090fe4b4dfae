package ids.security;

/**
* <p>
*  This interfaces defines a general utility that allows
*  the setting of the initialization vector (IV) and
*  retrieval of the current IV.  It is used by Cipher
*  Feedback algorithms.
*/
public interface FeedbackCipher {

/**
*  Set the intialization vector to an array of bytes.
*/
   public void setInitializationVector(byte iv[]);

/**
*  Gets the initialization vector of the algorithm.
*/
   public byte[] getInitializationVector();

/**
*  Retrieve the bytes required to store an Initialization Vector.
*/
   public int getInitializationVectorLength();
}
