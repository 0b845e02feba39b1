/*
 * Performs one device check-in as soon as it is constructed. It loads the saved android id,
 * security token and last check-in time, builds a protobuf request describing the device and
 * accounts, and posts it gzip-compressed. On an accepted reply it takes the new ids and pushes
 * server settings plus local overrides into the Gservices provider. It then broadcasts any intents
 * the server sent and saves the new values with is_registered set. Any HTTP error, refusal or zero
 * id throws out of the constructor before saveSettings, so the stored preferences stay as they
 * were.
 */
package cobalt.blackberry.googleid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import cobalt.blackberry.googleid.gservices.GservicesProvider;
import cobalt.blackberry.googleid.proto.Checkin.AndroidCheckinRequest;
import cobalt.blackberry.googleid.proto.Checkin.AndroidCheckinResponse;
import cobalt.blackberry.googleid.proto.Checkin.GservicesSetting;
import cobalt.blackberry.googleid.proto.Config.DeviceConfigurationProto;
import cobalt.blackberry.googleid.proto.Logs.AndroidBuildProto;
import cobalt.blackberry.googleid.proto.Logs.AndroidCheckinProto;
import cobalt.blackberry.googleid.proto.Logs.AndroidEventProto;
import cobalt.blackberry.googleid.proto.Logs.AndroidIntentProto;
import cobalt.blackberry.googleid.proto.Logs.AndroidIntentProto.Extra;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Checkin {

  /**
   * Zero means no token yet; checkinRequest then sends fragment 0 without a token.
   */
  private long securityToken;
  private final DeviceConfiguration device;
  private final Map<String, String> allAccounts;

  private long lastCheckin;
  private long androidId;

  /**
   * Blocks on network I/O, so it must be constructed off the main thread, where Android rejects
   * network access by default.
   */
  public Checkin(Map<String, String> allAccounts) throws Exception {
    this.allAccounts = allAccounts;
    device = new DeviceConfiguration();
    androidId = Utils.getSettings().getLong("android_id", 0);
    securityToken = Utils.getSettings().getLong("security_token", 0);
    lastCheckin = Utils.getSettings().getLong("last_checkin_ms", 0);

    doCheckin(checkinRequest());
    saveSettings(true);
  }

  private void doCheckin(AndroidCheckinRequest request) throws Exception {
    // The endpoint can be redirected with the checkin.url system property, but the Host header
    // below stays fixed.
    String url = System.getProperty("checkin.url", "https://android.clients.google.com/checkin");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoInput(true);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/x-protobuffer");
    connection.setRequestProperty("User-Agent", "Android-Checkin/2.0 (" + device.userAgent + "); gzip");
    connection.setRequestProperty("Host", "android.clients.google.com");
    connection.setRequestProperty("Content-Encoding", "gzip");
    connection.setRequestProperty("Accept-Encoding", "gzip");
    try {
      // The body is gzipped to match the Content-Encoding header; close() writes the gzip trailer
      // and must run before the response is read.
      GZIPOutputStream os = new GZIPOutputStream(connection.getOutputStream());
      os.write(request.toByteArray());
      os.close();
      AppLog.i("---- Sending checkin request ----");
      AppLog.i("POST URL:         %s", url);
      AppLog.i("Content encoding: %s", connection.getContentEncoding());
      AppLog.i("Response code:    %s", connection.getResponseCode());
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
      }
      InputStream is = connection.getInputStream();
      // The reply is decompressed only when the server declares gzip; otherwise the raw stream is
      // parsed.
      if (connection.getContentEncoding() != null && connection.getContentEncoding().equalsIgnoreCase("gzip")) {
        is = new GZIPInputStream(is);
      }
      AndroidCheckinResponse response = AndroidCheckinResponse.parseFrom(is);
      is.close();
      // Acceptance needs stats_ok true and both ids present; if any is missing, the check-in
      // counts as refused.
      if (response != null && response.hasStatsOk() && response.getStatsOk() && response.hasAndroidId() && response.hasSecurityToken()) {
        androidId = response.getAndroidId();
        securityToken = response.getSecurityToken();
        lastCheckin = response.getTimeMsec();
        // A present but zero value still fails, because zero is the "not registered" marker that
        // checkinRequest and buildAndroidEventProto test for.
        if (androidId == 0 || securityToken == 0) {
          throw new IOException("Failed to parse server response");
        }
        updateGservicesDiff(response);
        handleIntents(response);
      } else {
        throw new IOException("Server refused checkin");
      }
    } finally {
      connection.disconnect();
    }
  }


  /**
   * Three cases. If the response carries a settings_diff flag, server settings are loaded and
   * local overrides are laid over them. When the flag is true, deletions are added and the set
   * goes to the diff URI; when it is false, the set goes to the full URI. Without the flag, only
   * the overrides are sent to the diff URI.
   */
  private void updateGservicesDiff(AndroidCheckinResponse response) {
     ContentResolver cr = Utils.getResolver();
     ContentValues gs = new ContentValues();
     if (response.hasSettingsDiff()) {
       for (int i=0; i < response.getSettingCount(); i++) {
        GservicesSetting setting = response.getSetting(i);
        gs.put(setting.getName().toStringUtf8(), setting.getValue().toStringUtf8());
       }
       // Overrides run after the server values, so a server value for a key such as
       // checkin_interval is replaced by the local one.
       gs = addOverrides(gs);
       if (response.getSettingsDiff()) {
         for (int i=0; i<response.getDeleteSettingCount(); i++) {
           // Deleted names are carried as null values; they are added after the overrides, so a
           // deleted override key ends up null.
           gs.putNull(response.getDeleteSetting(i));
         }
         AppLog.i("From server %s gservices updates and %s deletes", response.getSettingCount(), response.getDeleteSettingCount());
         logValues(gs);
         cr.update(GservicesProvider.UPDATE_MAIN_DIFF_URI, gs, null, null);
       } else {
         AppLog.i("From server: %s gservices [full]", gs.size());
         logValues(gs);
         cr.update(GservicesProvider.UPDATE_MAIN_URI, gs, null, null);
       }
     } else {
       gs = addOverrides(gs);
       AppLog.i("Local overrides: %s gservices [update]", gs.size());
       logValues(gs);
       cr.update(GservicesProvider.UPDATE_MAIN_DIFF_URI, gs, null, null);
     }
  }

  // Local values that always replace the ones sent by the server
  private ContentValues addOverrides(ContentValues gs) {
    // Ids are stored as decimal strings and are taken from the fields just updated by doCheckin.
    // The same ContentValues object is modified in place and returned.
    gs.put("android_id", String.valueOf(androidId));
    gs.put("security_token", String.valueOf(securityToken));

    gs.put("checkin_interval", "0");
    gs.put("checkin_dropbox_upload", "false");
    gs.put("checkin_dropbox_upload:event_log", "false");
    gs.put("checkin_dropbox_upload:SYSTEM_RECOVERY_LOG", "false");
    gs.put("checkin_dropbox_upload:SYSTEM_RECOVERY_KMSG", "false");
    gs.put("finsky.rapid_auto_update_listing", "");
    gs.put("finsky.rapid_auto_update_listing_v2", "");
    gs.put("finsky.play_services_auto_update_enabled", "false");

    return gs;
  }

  private void logValues(ContentValues cv) {
    // Only security_token is masked; android_id and every other value are logged as they are.
    for (Map.Entry<String, Object> entry: cv.valueSet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value != null && "security_token".equals(key)) {
        // Keep the credential out of the log
        value = "<hidden>";
      }
      AppLog.i("[KEY %s] [VALUE %s]", key, value == null ? null : value.toString());
    }
  }

  private void handleIntents(AndroidCheckinResponse from) {
    if (from != null) {
      Intent[] intents = getIntents(from);
      // Broadcasts go out in the order the intents appear in the response.
      for (Intent intent : intents) {
        AppLog.i("Intents from server: %s", intent);
        Utils.getContext().sendBroadcast(intent);
      }
    }
  }

  private Intent[] getIntents(AndroidCheckinResponse from) {
    // The array is sized to the intent count. Extras without a name are skipped, and a named extra
    // without a value gets an empty string.
    Intent[] intents = new Intent[from.getIntentCount()];
    for (int i=0; i<intents.length; i++) {
      AndroidIntentProto protoIntent = from.getIntent(i);
      intents[i] = new Intent();
      if (protoIntent.hasAction()) {
        intents[i].setAction(protoIntent.getAction());
      }
      if (protoIntent.hasDataUri()) {
        intents[i].setData(Uri.parse(protoIntent.getDataUri()));
      }
      if (protoIntent.hasMimeType()) {
        intents[i].setType(protoIntent.getMimeType());
      }
      for (int j=0; j<protoIntent.getExtraCount(); j++) {
        Extra extra = protoIntent.getExtra(j);
        if (extra.hasName()) {
          String value = "";
          if (extra.hasValue()) {
            value = extra.getValue();
          }
          intents[i].putExtra(extra.getName(), value);
        }
      }
    }
    return intents;
  }

  /**
   * The only caller passes true, after a successful doCheckin.
   */
  private void saveSettings(boolean isRegistered) {
    SharedPreferences.Editor edit = Utils.getSettings().edit();
    edit.putLong("android_id", androidId);
    edit.putLong("security_token", securityToken);
    edit.putLong("last_checkin_ms", lastCheckin);
    edit.putBoolean("is_registered", isRegistered);
    edit.apply();
  }

  private AndroidCheckinRequest checkinRequest() {
    AndroidCheckinRequest.Builder request = AndroidCheckinRequest.newBuilder()
      .setId(androidId)
      .setDigest(device.digest)
      .setLoggingId(device.loggingId)
      .setLocale(device.locale)
      .setMeid(device.meid)
      .setSerialNumber(device.serial)
      .setTimeZone(device.timeZone)
      .setVersion(3)
      .addOtaCert("--no-output--")
      .setCheckin(buildAndroidCheckinProto())
      .setDeviceConfiguration(buildDeviceConfiguration())
      .setFragment(0);
    // Each account adds two cookies in a row: the bracketed name, then its value. For example,
    // "acct" mapped to "tok" adds "[acct]" then "tok". The order between accounts follows the
    // map's iteration order.
    for (String account : allAccounts.keySet()) {
      request.addAccountCookie("[" + account + "]");
      request.addAccountCookie(allAccounts.get(account));
    }
    // A MAC address is sent only when DeviceConfiguration reported one other than "unknown".
    if (!device.macAddress.equals("unknown")) {
      request.addMacAddr(device.macAddress);
      request.addMacAddrType(device.macAddressType);
    }
    // With a stored token the request carries it and switches to fragment 1; a first check-in
    // keeps the fragment 0 set above.
    if (securityToken != 0) {
      request.setSecurityToken(securityToken);
      request.setFragment(1);
    }
    return request.build();
  }

  private AndroidCheckinProto buildAndroidCheckinProto() {
    return AndroidCheckinProto.newBuilder()
      .setBuild(buildAndroidBuildProto())
      .setLastCheckinMsec(lastCheckin)
      .addEvent(buildAndroidEventProto())
      .setCellOperator(device.cellOperator)
      .setSimOperator(device.simOperator)
      .setRoaming("mobile-notroaming")
      .setUserNumber(0)
      .build();
  }

  private AndroidBuildProto buildAndroidBuildProto() {
    return AndroidBuildProto.newBuilder()
      .setId(device.fingerprint)
      .setProduct(device.hardware)
      .setCarrier(device.brand)
      .setRadio(device.radio)
      .setBootloader(device.bootloader)
      .setClient("android-google")
      .setTimestamp(Build.TIME/1000L)
      .setGoogleServices(18)
      .setDevice(device.device)
      .setSdkVersion(Build.VERSION.SDK_INT)
      .setModel(device.model)
      .setManufacturer(device.manufacturer)
      .setBuildProduct(device.product)
      .setOtaInstalled(false)
      .build();
  }

  private DeviceConfigurationProto buildDeviceConfiguration() {
    return DeviceConfigurationProto.newBuilder()
      .setTouchScreen(device.touchScreen)
      .setKeyboard(device.keyboardType)
      .setNavigation(device.navigation)
      .setScreenLayout(device.screenLayout)
      .setHasHardKeyboard(device.hasHardKeyboard)
      .setHasFiveWayNavigation(device.hasFiveWayNavigation)
      .setScreenDensity(device.screenDensity)
      .setGlEsVersion(device.glEsVersion)
      .addAllSystemSharedLibrary(device.sharedLibrary)
      .addAllSystemAvailableFeature(device.systemAvailableFeatures)
      .addAllNativePlatform(device.nativePlatform)
      .setScreenWidth(device.screenWidth)
      .setScreenHeight(device.screenHeight)
      .addAllSystemSupportedLocale(device.supportedLocale)
      .addAllGlExtension(device.glExtensions).build();
  }

  private AndroidEventProto buildAndroidEventProto() {
    return AndroidEventProto.newBuilder()
        .setTag(androidId == 0 ? "event_log_start" : "system_update")
        .setTimeMsec((new Date()).getTime())
        .build();
  }
}
