/*
 * Holds public mutable fields with no logic. Flags left unset stay false, and version stays null.
 */
package GarviTia;

/**
 * How an Oracle database logs its changes (V$DATABASE): ARCHIVELOG mode, supplemental logging of
 * all columns or the minimum, and whether it is a container database.
 */
public class LogModeInfo {
  public DatabaseVersion version;
  public boolean archiveLogMode;
  public boolean supplementalLogAll;
  public boolean supplementalLogMin;
  public boolean isCdb;
}
