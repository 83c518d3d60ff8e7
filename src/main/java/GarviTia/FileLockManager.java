package GarviTia;

import java.io.File;

/**
 * FileLockManager provides locking operations that are backed by lock files on disk.
 */
class FileLockManager implements LockManager {
  /**
   * A static object for monitor synchronization
   */
  private static final Object lockMonitor = new Object();

  /**
   * The path to the file on disk.
   */
  private String filePath;

  /**
   * Constructor for class
   * 
   * @param filePath
   *          the path to the file on disk.
   */
  FileLockManager(String filePath) {
    this.filePath = filePath;
  }

  /**
   * Determines whether the file is available for lock.
   * 
   * @param dataId
   *          the id of the data object to check. This default implementation ignores the value of this parameter.
   * @return true if the file is available for lock by this thread.
   */
  @Override
  public boolean isAvailable(String dataId) throws Exception {
    // Always returns true, whatever dataId is.
    return true;
  }

  /**
   * Returns the value for the file if it exists.
   * 
   * @param dataId
   *          the id of the data object to retrieve.
   * @return the data stored in the file, or null if the file doesn't exist.
   */
  @Override
  public String readValue(String dataId) throws Exception {
    // A missing data file yields null rather than an exception.
    if (!StringUtils2.fileExists(filePath))
      return null;
    return FileStore.readText(TextEncodings.DEFAULT, filePath, 2);
  }

  /**
   * Acquires a lock for the file so that this thread has exclusive access to the data.
   * 
   * @param dataId
   *          the id of the data object to retrieve.
   * @param timeout
   *          the amount of time to allow for the lock acquisition.
   * @exception Exception
   *              if an error occurs during lock acquisition.
   */
  @Override
  public void acquireLock(String dataId, int timeout) throws Exception {
    // The parent directory is created first so the lock file and data file can be written.
    ensureParentDirectory();

    String lockFilePath = lockFilePath();
    String currentLockValue = StringUtils2.tryLock(null, filePath);
    long dateTimeSignature = System.currentTimeMillis();
    // The timeout is added to milliseconds, so it is in milliseconds; 5000 gives a five second
    // window.
    long endTime = System.currentTimeMillis() + timeout;

    // if the lock is older than timeout, reset the lock
    if (StringUtils2.lastModified(lockFilePath) < dateTimeSignature - timeout) {
      StringUtils2.deleteFile(lockFilePath);
    }

    // poll until the lock can be taken
    while (currentLockValue.equals("")) {
      StringUtils2.sleep(lockMonitor, 50, true);

      long newTime = System.currentTimeMillis();
      long newSig = StringUtils2.lastModified(lockFilePath);

      // A lock file modified after the last signature means another holder is active, so the wait
      // window starts again from now.
      if (newSig > dateTimeSignature) {
        currentLockValue = "";
        dateTimeSignature = newTime;
        endTime = System.currentTimeMillis() + timeout;
      } else if (newTime > endTime) {
        // the lock is stale, and the caller has timed out waiting, so restart lock file
        StringUtils2.deleteFile(lockFilePath);
        currentLockValue = "";
        dateTimeSignature = newTime;
        endTime = System.currentTimeMillis() + timeout;
      } else {
        // The lock is tried again only when the lock file has not changed and the window has not
        // run out.
        currentLockValue = StringUtils2.tryLock(null, filePath);
      }
    }
  }

  /**
   * Writes a value to the file.
   * 
   * @param dataId
   *          the id of the data object to retrieve.
   * @param value
   *          the value to be written.
   * @exception Exception
   *              if an error occurs while writing the value.
   */
  @Override
  public void writeValue(String dataId, String value) throws Exception {
    ensureParentDirectory();

    FileStore.writeText(TextEncodings.DEFAULT, value, filePath, 2, false);
  }

  /**
   * Releases the lock for the file.
   * 
   * @param dataId
   *          the id of the data object to retrieve.
   * @exception Exception
   *              if an error occurs while releasing the lock.
   */
  @Override
  public void releaseLock(String dataId) throws Exception {
    StringUtils2.deleteFile(lockFilePath());
  }

  /**
   * Returns the path to the lock file corresponding to the file identified by filePath that the lock manager is assigned for.
   * 
   * @return the path to the file used for lock operations.
   */
  private String lockFilePath() {
    // The lock file sits beside the data file, e.g. "data.txt" gives "data.txt.lock".
    return filePath + ".lock";
  }

  /**
   * If the parent directory doesn't exist yet, this method will attempt to create it.
   */
  private void ensureParentDirectory() {
    // getParent returns null for a bare file name, and then nothing is created; mkdir creates only
    // the last directory level.
    String parentDirectory = new File(filePath).getParent();
    if (!StringUtils2.isNullOrEmpty(parentDirectory)) {
      File dirRef = new File(parentDirectory);
      if (!dirRef.exists())
        dirRef.mkdir();
    }
  }
}
