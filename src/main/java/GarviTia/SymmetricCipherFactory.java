/*
 * init picks a block or AEAD cipher engine from the cipher name, using the "BCFIPS" provider. It
 * then applies options parsed from a comma-separated name=value string and sets the key and any
 * optional IV, feedback size, tag length and IV length. Last it creates an encryptor or decryptor
 * depending on direction.
 */
package GarviTia;

public class SymmetricCipherFactory extends CipherStreamBase {

  public void init(String cipher, byte[] key, byte[] iv, boolean forEncryption, int authenticationTagLength, int ivLength, String configuration) throws DecryptionException { 
    // Names are compared in lowercase, so "AES-GCM" selects the AEAD engine and "TripleDES" the
    // block engine.
    String lowerCipher = cipher.toLowerCase(); 
    if(lowerCipher.equals("aes") || lowerCipher.equals("3des") || lowerCipher.equals("tripledes")) { 
      engine = new BlockCipherEngine(lowerCipher, "BCFIPS"); 
    } 
    else if(lowerCipher.equals("aes-gcm") || lowerCipher.equals("aesgcm") || lowerCipher.equals("aes-ccm")) { 
      engine = new AeadCipherEngine(lowerCipher, "BCFIPS"); 
    } 
    else { 
      throw new DecryptionException("Could not create symmetric algorithm: \"" + cipher + "\" not supported."); 
    } 
     
    int feedbackSize = 0;
    // The configuration is read like "BlockSize=128,FeedbackSize=8". Entries without exactly one
    // "=" are skipped, and names other than BlockSize and FeedbackSize are ignored.
    if (configuration.length() > 0) { 
      String[] configs = configuration.split(","); 
      for (int i = 0; i < configs.length; i++) { 
        String[] configParts = configs[i].split("="); 
        if (configParts.length == 2) { 
          CipherSpec namePart = new CipherSpec(); 
          CipherSpec valuePart = new CipherSpec(); 
          namePart.setValue(configParts[0]); 
          valuePart.setValue(configParts[1]); 
          if (namePart.isNamed("BlockSize") ) { 
            engine.setBlockSize(valuePart.intValue()); 
          } 
          else if (namePart.isNamed("FeedbackSize") ) { 
            // The feedback size is held back and applied only after the key is set.
            feedbackSize = valuePart.intValue(); 
          } 
        } 
      } 
    } 
     
    engine.setKey(key);
    // An empty IV and zero or negative sizes leave the engine's own settings in place.
    if (iv.length > 0) engine.setIv(iv);
    if (feedbackSize > 0) engine.setFeedbackSize(feedbackSize);
    if (authenticationTagLength > 0) engine.setTagLength(authenticationTagLength);
    if (ivLength > 0) engine.setIvLength(ivLength);
    
    this.forEncryption = forEncryption;

    // The cipher object is created only after every setting above has been applied to the engine.
    if (this.forEncryption)
      this.cipher = engine.createEncryptor();
    else
      this.cipher = engine.createDecryptor();
    
  }

}
