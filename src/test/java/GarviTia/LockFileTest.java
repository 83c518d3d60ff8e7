/*
 * Checks a file-based named lock guarding a value file. Two managers on one path contend from two
 * threads, and a lock file left from a minute ago does not block a new acquire.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockFileTest {
  @Test
  void twoThreadsContendOnOneLockFile(@TempDir Path dir) throws Exception {
    String file = dir.resolve("sub/value.txt").toString();
    FileLockManager a = new FileLockManager(file);
    FileLockManager b = new FileLockManager(file);
    a.acquireLock("x", 5000);
    a.writeValue("x", "1");
    AtomicLong taken = new AtomicLong();
    Thread t = new Thread(() -> {
      try {
        b.acquireLock("x", 5000);
        taken.set(System.nanoTime());
        b.writeValue("x", b.readValue("x") + "2");
        b.releaseLock("x");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    t.start();
    // The sleep lets the second thread block in acquireLock; the nanoTime comparison then shows it
    // got the lock only after a released it.
    Thread.sleep(300);
    long released = System.nanoTime();
    a.releaseLock("x");
    t.join(5000);
    assertTrue(taken.get() > released);
    assertEquals("12", a.readValue("x"));
    // Releasing the last hold deletes the .lock file beside the value file.
    assertFalse(new File(file + ".lock").exists());
  }

  @Test
  void staleLockIsReset(@TempDir Path dir) throws Exception {
    File lock = dir.resolve("v.txt.lock").toFile();
    assertTrue(lock.createNewFile());
    // The lock file is aged 60 seconds. Acquiring with a 2000 ms timeout must return within one
    // second, so the old lock is taken over rather than waited out, and the file exists again for
    // the new holder.
    lock.setLastModified(System.currentTimeMillis() - 60000);
    long start = System.currentTimeMillis();
    new FileLockManager(dir.resolve("v.txt").toString()).acquireLock("x", 2000);
    assertTrue(System.currentTimeMillis() - start < 1000);
    assertTrue(lock.exists());
  }
}
