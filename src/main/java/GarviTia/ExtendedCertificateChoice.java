/*
 * Encodes and decodes a two-way choice that holds at most one of a sequence value or a tagged
 * value. Decoding can resume: once the first tag byte picks an alternative, later calls keep
 * feeding that alternative and copy its lengths and decoded flag until it reports completion.
 */
package GarviTia;

class ExtendedCertificateChoice extends ChoiceBase {
   public static final int errorCode = 226;
   SequenceChoice sequenceValue = null;
   TaggedChoice taggedValue = null;

   public ExtendedCertificateChoice() {
   }

   @Override
   public void encode(PacketBuffer buffer) throws DecodeException {
      // Encoding needs one alternative set; when both are set, the sequence wins.
      if (this.sequenceValue == null && this.taggedValue == null) {
         throw new DecodeException(errorCode, "None of the choices were specified in ExtendedCertificateOrCertificate.");
      } else {
         if (this.sequenceValue != null) {
            this.sequenceValue.encode(buffer);
         } else if (this.taggedValue != null) {
            this.taggedValue.encode(buffer);
         }
      }
   }

   /**
    * Kept across decode calls so a partial decode is not restarted; this class never clears it, so
    * one instance decodes at most one value.
    */
   private boolean choiceDecided = false;

   @Override
   public int decode(byte[] data, int offset) {
      // Once decoding is finished, further calls consume nothing and return the offset unchanged.
      if (this.decoded) {
         return offset;
      } else {
         if (!this.choiceDecided) {
            this.sequenceValue = null;
            this.taggedValue = null;
            // With no bytes available the choice stays undecided, so the tag is read on a later
            // call.
            if (offset >= data.length) {
               return offset;
            }

            // 0xA0 selects the tagged choice, 0x30 a plain sequence
            if (this.peekTag(data, offset) == 160) {
               this.taggedValue = new TaggedChoice();
               this.choiceDecided = true;
            } else {
               // Any other tag fails with code 222 rather than errorCode.
               if (this.peekTag(data, offset) != 48) {
                  throw new DecodeException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
               }

               this.sequenceValue = new SequenceChoice();
               this.choiceDecided = true;
            }
         }

         // The returned offset advances by whatever the alternative consumed, and decoded becomes
         // true only when the alternative reports it.
         if (this.taggedValue != null) {
            offset = this.taggedValue.decode(data, offset);
            this.contentLength = this.taggedValue.contentLength;
            this.headerLength = this.taggedValue.headerLength;
            this.decoded = this.taggedValue.decoded;
         } else if (this.sequenceValue != null) {
            offset = this.sequenceValue.decode(data, offset);
            this.contentLength = this.sequenceValue.contentLength;
            this.headerLength = this.sequenceValue.headerLength;
            this.decoded = this.sequenceValue.decoded;
         }

         return offset;
      }
   }
}
