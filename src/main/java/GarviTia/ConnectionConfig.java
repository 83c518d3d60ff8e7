package GarviTia;

/**
 * The second name of SettingsHolder.
 */
public class ConnectionConfig extends SettingsHolder {
}
