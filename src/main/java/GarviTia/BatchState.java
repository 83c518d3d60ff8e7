/*
 * Shared batch bookkeeping: a plain count, an atomic reference counter seeded by the constructor,
 * and an entry list.
 */
package GarviTia;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class BatchState {
   public int count = 0;
   public AtomicInteger refCount;
   public List<MimeEntry> entries;

   public BatchState(int initialCount) {
      this.refCount = new AtomicInteger(initialCount);
   }
}
