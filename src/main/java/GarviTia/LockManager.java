/*
 * Every method names the stored item by the same dataId string and may throw any Exception, so
 * callers must handle failures at each step.
 */
package GarviTia;

/**
 * Exclusive access to stored data: a lock to take and release, and the value to read and write.
 */
interface LockManager {
  boolean isAvailable(String dataId) throws Exception;

  String readValue(String dataId) throws Exception;

  /** Waits for the lock; timeout is in milliseconds. */
  void acquireLock(String dataId, int timeout) throws Exception;

  void writeValue(String dataId, String value) throws Exception;

  void releaseLock(String dataId) throws Exception;
}
