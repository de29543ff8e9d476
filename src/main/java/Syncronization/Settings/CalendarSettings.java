/*
 * Keeps the calendar sync options in one SortedProperties object that each typed setting field
 * reads and writes, loading it from the "_cal" settings file when asked and writing it back with
 * save. Every setting object is built during field initialization and bound to props, so loading
 * fills the same object the settings already hold. The three Lotus connection settings take a
 * Callable that reads the shared Settings instance only when called. copy duplicates the stored
 * values into a new instance without touching the file.
 */
package Syncronization.Settings;

import Forms.Utils.SettingTypes.BooleanSetting;
import Forms.Utils.SettingTypes.IntegerSetting;
import Forms.Utils.SettingTypes.MapSetting;
import Forms.Utils.SettingTypes.PropCalLotusDbType;
import Forms.Utils.SettingTypes.PropGoogleActionWhenCalRemoved;
import Forms.Utils.SettingTypes.StringListSetting;
import Forms.Utils.SettingTypes.StringSetting;

import Utils.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

public final class CalendarSettings {

  /**
   * Declared before every setting field because field initializers run top to bottom and each
   * setting below receives this reference; moved lower, they would all receive null.
   */
  private SortedProperties props = new SortedProperties();
  
  /**
   * Field initializers have already bound every setting to the empty props when this body runs.
   * With load true, a missing file leaves props empty and a read error propagates as IOException;
   * the reader uses the platform default charset.
   */
  CalendarSettings(Settings settings, boolean load) throws IOException {
    _settings = settings;
    
    if (load) {
      // calendar settings
      final File f = new File(Settings.getSettingsPath("_cal"));
      if (f.exists())
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f))) {
          props.load(reader);
        }
    }
  }
  
  /**
   * load is false so the file is not read again; the new instance's settings are bound to its own
   * props, which copyFrom then fills, while _settings is the same object.
   */
  public final CalendarSettings copy() throws IOException {
    final CalendarSettings newSettings = new CalendarSettings(_settings, false);
    newSettings.props.copyFrom(props);
    return newSettings;
  }

  /**
   * Writes to the same "_cal" path the constructor reads from.
   */
  public final void save() throws IOException {
    Settings.storeProperties(Settings.getSettingsPath("_cal"), props);
  }
  
  public BooleanSetting syncEnabled =         new BooleanSetting("Calendar.", props, "SyncEnabled",       true, "CalendarEnabled");
  
  private StringSetting syncMode =            new StringSetting("Calendar.", props, "SyncMode",           Settings.SyncMode.OneWayLotusToGoogle.toString(), "SyncMode");
  /**
   * Enum valueOf throws IllegalArgumentException if the stored string is not exactly a constant
   * name.
   */
  public final Settings.SyncMode getSyncMode() {
    return Settings.SyncMode.valueOf(syncMode.getValue());
  }
  /**
   * Stores toString, so getSyncMode reads it back only while toString returns the constant name.
   */
  public final void setSyncMode(Settings.SyncMode newValue) {
    syncMode.setValue(newValue.toString());
  }

  public BooleanSetting   oneWayRestore  =      new BooleanSetting("Calendar.", props, "OneWayRestore",              false,                 "OneWayRestore");

  public BooleanSetting   syncRemovedEvents =     new BooleanSetting("Calendar.", props, "SyncRemoved",                false,                 "CalendarSyncRemovedEvents");

  //------------------------
  // Date limited
  public IntegerSetting   dateLimitedFrom =     new IntegerSetting("Calendar.", props, "DateLimitedFrom",           0, Integer.MAX_VALUE,  "DateLimitedFrom");
  public IntegerSetting   dateLimitedTo =     new IntegerSetting("Calendar.", props, "DateLimitedTo",             0, Integer.MAX_VALUE,  "DateLimitedTo");

  //------------------------
  // Lotus settings
  public PropCalLotusDbType lotusDbType =  new PropCalLotusDbType("Lotus.", props, "LotusDbType",               PropCalLotusDbType.DbType.Mail,           null);

  /**
   * The Callables below read this only when called, so they see the value the constructor assigns,
   * since the constructor body runs after all field initializers.
   */
  private Settings _settings;
  
  /**
   * These three take a Callable where the other settings take a fixed value, so the value comes
   * from the shared Settings at the time of the call.
   */
  public BooleanSetting   isLotusLocalDb =      new BooleanSetting("Lotus.", props, "IsLotusLocalDb",               new Callable() { public final Object call() throws Exception { return _settings.isLotusLocalDb();} },         "IsLocalDb");
  public StringSetting    lotusServer =          new StringSetting("Lotus.", props, "LotusServer",                   new Callable() { public final Object call() throws Exception { return _settings.getLotusServer();} },        "LotusServer");
  public StringSetting    lotusDatabase =        new StringSetting("Lotus.", props, "LotusDatabase",                 new Callable() { public final Object call() throws Exception { return _settings.getLotusFilePath();} },      "LotusDatabase");

  public BooleanSetting   storeGcalInCategs =   new BooleanSetting("Lotus.", props, "StoreGcalInCategs",           true,                  "StoreGcalInCategs");
  public BooleanSetting   lotusExcludeSubscriptions =  new BooleanSetting("Lotus.", props, "LotusExcludeSubscriptions", false,            "LotusExcludeSubscriptions");

  //---------------------
  // Google settings
  
  public MapSetting       googleCalendarsAll =          new MapSetting("Google.", props, "GoogleCalendarsAll",                                    "GoogleCalendarsAll");
  public StringListSetting googleCalendarsChecked =     new StringListSetting("Google.", props, "GoogleCalendarsChecked",                         "GoogleCalendarsChecked");
  public StringListSetting googleCalendarsReadOnly =    new StringListSetting("Google.", props, "GoogleCalendarsReadOnly",                        "GoogleCalendarsReadOnly");

  public StringSetting  googleDefCalendar =           new StringSetting("Google.", props, "GoogleDefCalendar",                            "",    "GoogleDefCalendar");

  
  // One way Google -> IBM Notes
  {
    // An instance initializer runs in textual order among the field initializers, so props is
    // already set here.
    new PropGoogleActionWhenCalRemoved("Google.", props, "ActionWhenGoogleCalRemoved",   PropGoogleActionWhenCalRemoved.ActionType.KeepInLotus,              "ActionWhenGoogleCalRemoved");
  }
  public StringSetting              actionMoveToCalendar =            new StringSetting("Google.", props, "ActionMoveToCalendar",                 "",                                                                 "ActionMoveToCalendar");

}
