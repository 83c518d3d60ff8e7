/*
 * Stream encoder driven by a small state machine. The first encode call creates a StreamEncoder
 * that writes back into this object, and each call in the draining state pushes every byte from
 * readByte into it. Encoded output comes back through onData, which forwards it to an optional
 * listener and adds its length to totalBytes.
 */
package GarviTia;

class EncodingStream extends DeflaterEngine implements ByteSink3 {
   private int bufferSize = 16;
   private StreamEncoder encoder = null;
   private ByteListener listener = null;

   public EncodingStream(int bufferSize) {
      this.bufferSize = bufferSize;
      this.state = 0;
      this.input = new InputBuffer();
      this.reset();
   }

   @Override
   public int encode(byte[] data, int offset, int length) throws AmqpException {
      try {
         // State 0 moves to 3 and falls through to draining, state 1 finishes the encoder and
         // moves to 2, and any state other than 3 does nothing; encode always returns 0.
         switch (this.state) {
            case 0:
               this.state = 3;
               // The length only sizes the encoder; a zero or negative length falls back to 4096.
               this.encoder = new StreamEncoder(null, this.bufferSize, this, length > 0 ? length : 4096);
               break;
            case 1:
               if (this.encoder == null) {
                  this.encoder = new StreamEncoder(null, this.bufferSize, this, length);
               }

               this.encoder.finish();
               this.state = 2;
               return 0;
            case 3:
               break;
            default:
               return 0;
         }

         if (!this.isFinished()) {
            while (true) {
               int next = this.readByte();
               if (next == -1) {
                  break;
               }

               this.encoder.write(next);
            }

            return 0;
         }
      } catch (Exception e) {
         // Every failure, including those from the encoder or readByte, surfaces as code 104 with
         // a fixed message.
         throw new AmqpException(104, "Error encoding data.");
      }

      return 0;
   }

   @Override
   public void setListener(ByteListener listener) {
      this.listener = listener;
   }

   @Override
   public void onData(byte[] data, int offset, int length) {
      if (this.listener != null) {
         try {
            this.listener.onBytes(data, offset, length);
         } catch (Exception e) {
            // listener failures do not interrupt encoding
         }
      }

      // The length is counted even when no listener is set or the listener throws, so totalBytes
      // covers all encoded output.
      this.totalBytes += length;
   }
}
