/*
 * Syncs switch icon images from the server into app storage as a one-shot WorkManager job. Icons
 * live under filesDir/switch_icons/<number>/on/icon.png and off/icon.png. The numbers of the
 * folders already present are sent to the server. The reply's "numbers" list is then walked, and
 * for each number the on image (key "1") and off image (key "0") are downloaded. Each download is
 * a separate blocking HTTP fetch through downloadFile.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchIconsResult;

import org.json.JSONObject;

import app.network.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchIcons extends Worker {

  public IntentServiceGetSwitchIcons(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  private void log(String message){
  }

  /**
   * Buffers the whole response in memory, then writes it to the given file path. Any failure is
   * only logged, so the file may be partial or absent. Both streams are closed either way.
   */
  private void downloadFile(String fileUrl, String filePath){
    try {
      URL url = new URL(fileUrl);
      URLConnection urlConnection = url.openConnection();
      try (BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
           FileOutputStream imageOutPut = new FileOutputStream(filePath)) {

        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        int current = 0;
        // Reads one byte at a time; the buffered stream keeps each read from hitting the network
        // directly.
        while((current = bis.read()) != -1){
          ba.write((byte)current);
        }
        byte[] buffer = ba.toByteArray();
        imageOutPut.write(buffer);
      }

    }
    catch (Exception exc){
      log(exc.getMessage());
    }
  }

  /**
   * Schedules one run of this worker with no constraints and no input data.
   */
  public static void enqueue(Context context)
  {
    WorkRequest request = new OneTimeWorkRequest.Builder(IntentServiceGetSwitchIcons.class)
            .build();
    WorkManager.getInstance(context).enqueue(request);
  }

  @NonNull
  @Override
  public Result doWork() {
    // The job reports success even when downloads fail, so WorkManager never retries it.
    downloadSwitchIcons();
    return Result.success();
  }

  protected void downloadSwitchIcons(){
    File switchIconFolder = new File(getApplicationContext().getFilesDir(), "/switch_icons");
    // If the root folder can neither be found nor created, no request is made at all.
    if (!switchIconFolder.exists()){
      if (!switchIconFolder.mkdir()){
        log("Could not create switch icon folder. Cannot download any icons.");
        return;
      }
    }

    File[] directories = switchIconFolder.listFiles();
    List<Integer> installedIcons = new ArrayList<>();
    // Only subfolders whose names parse as integers count as installed. For example "12" counts,
    // while "tmp" is logged and skipped, and plain files are ignored.
    for (File directory : directories){
      if (directory.isDirectory()){
        try {
          installedIcons.add(Integer.parseInt(directory.getName()));
        }catch (Exception exc)
        {
          if (exc.getMessage() == null){
            log("Ikonos katalogo numeris negeras. Klaidos teksto nera.");
          }else {
            log("Ikonos katalogo numeris negeras: " + exc.getMessage());
          }
        }
      }
    }

    // Retrofit gets a primitive int array, so the list is unboxed into one.
    int[] toSend = new int[installedIcons.size()];
    for (int arrayPosition = 0; arrayPosition < toSend.length; arrayPosition++){
      toSend[arrayPosition] = installedIcons.get(arrayPosition);
    }

    Call<SwitchIconsResult> call = ApiClient.getRequestService().getSwitchIcons(toSend);

    try {
      log("Getting switch icons...");
      Response<SwitchIconsResult> response = call.execute();
      if (response.isSuccess()){
        log("Success");
        SwitchIconsResult result = response.body();

        String icons = result.getIcons();
        // An empty string or an empty JSON array means there is nothing to download.
        if (icons.equals("[]") || icons.equals("")){
          log("No new icons to download.");
          return;
        }

        // "icons" is parsed as a JSON object keyed by icon number as a string. Each entry maps "1"
        // to the on image and "0" to the off image.
        JSONObject availableIcons = new JSONObject(result.getIcons());
        int[] iconNumbersToHandle = result.getNumbers();

        for (int iconNumber : iconNumbersToHandle){
          log("Handle icon number " + String.valueOf(iconNumber));
          // A number missing from "icons" throws here. The outer catch then stops every icon that
          // remains in the loop.
          JSONObject iconData = availableIcons.getJSONObject(String.valueOf(iconNumber));

            File iconFolder = new File(getApplicationContext().getFilesDir(), "/switch_icons/" + String.valueOf(iconNumber));
            log("Check dir " + iconFolder.getPath());
            if (!iconFolder.exists()){
              log("Creating...");
              iconFolder.mkdir();
            }

            // The result of mkdir is not checked, so existence is tested again before anything is
            // written into the folder.
            if (iconFolder.exists() && iconFolder.isDirectory()){
              log("Good");
              File onDirectory = new File(iconFolder.getPath(), "/on");
              log("Check dir " + onDirectory.getPath());
              if (!onDirectory.exists()){
                log("Creating...");
                onDirectory.mkdir();
              }
              if (onDirectory.exists() && onDirectory.isDirectory()){
                log("Good");
                String iconFileName = onDirectory.getPath() + "/" + "icon.png";
                // The server path is switched from .svg to .png. For example "set/lamp.svg" is
                // fetched from ICON_URL + "/set/lamp.png" and saved as switch_icons/N/on/icon.png.
                String iconSource = iconData.getString("1").replace(".svg", ".png");
                log("Downloading image file " + iconSource + " ...");
                downloadFile(ApiClient.ICON_URL + "/" + iconSource, iconFileName);
                log("Done");
              }

              File offDirectory = new File(iconFolder.getPath(), "/off");
              log("Check dir " + offDirectory.getPath());
              if (!offDirectory.exists()){
                log("Creating...");
                offDirectory.mkdir();
              }
              if (offDirectory.exists() && offDirectory.isDirectory()){
                log("Good");
                String iconFileName = offDirectory.getPath() + "/" + "icon.png";
                // Key "0" supplies the off-state image, stored beside the on image under
                // off/icon.png.
                String iconSource = iconData.getString("0").replace(".svg", ".png");
                log("Downloading image file " + iconSource + " ...");
                downloadFile(ApiClient.ICON_URL + "/" + iconSource, iconFileName);
                log("Done");
              }
            }

        }
      }else {
        log("Failed");
      }

    }catch (Exception exc){
      log(exc.getMessage());
    }

  }
}
