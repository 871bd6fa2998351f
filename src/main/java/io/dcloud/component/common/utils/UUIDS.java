/*
 * Keeps one random device id for the app, stored in private shared preferences with a copy in a
 * hidden file under the external cache directory. check() reconciles the two stores: the
 * preference wins when present, the file restores it when the preference is empty, and a new id is
 * made only when both are empty. getDeviceId() runs check() before reading, and deleteDeviceId()
 * clears both stores so the next check creates a fresh id. One instance is shared process-wide
 * through buildeID.
 */
package io.dcloud.component.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

/**
 * app 标识id 只能一个
 */
public class UUIDS {
    private Context mContext;
    private static UUIDS device = null;
    private static final String DEFAULT_FILE_NAME = ".rq_uid";

    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";



    private UUIDS(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only the Context from the first call is kept; later calls return that same instance whatever
     * context they pass.
     */
    public static UUIDS buildeID(Context mContext) {
        if (device == null) {
            synchronized (UUIDS.class) {
                if (device == null) {
                    device = new UUIDS(mContext);
                }
            }
        }
        return device;
    }

    /**
     * 得到设备标识id
     */
    public String getDeviceId() {
        check();
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_DEVICE_ID, null);
    }

  public   void deleteDeviceId(){
      SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Clears the preference; with the file also deleted below, the next check() finds neither
      // and generates a new id.
      editor.putString(PREFS_DEVICE_ID, null);
      editor.apply();
      File file = new File(mContext.getExternalCacheDir(),DEFAULT_FILE_NAME);
      if (file.exists()) {
          file.delete();
      }
  }

    /**
     * 生成新的 rquuid
     */
    private String createDeviceId() {
        // The 36-character UUID text minus its four dashes, so 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 检查 设备id 是否存在 不存在重新创建
     */
    public void check() {
        String deviceId = null;
        String filePath = null;
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        deviceId = prefs.getString(PREFS_DEVICE_ID, null);
        // getExternalCacheDir() can return null; filePath then stays null and both file helpers do
        // nothing, leaving only the preference.
        File f = mContext.getExternalCacheDir();
        if (f != null) {
            filePath = f.getAbsolutePath() + File.separator + DEFAULT_FILE_NAME;
        }
        if (deviceId == null) {
            //检查 file
            deviceId = checkDeviceIdWithFile(filePath);
            if (deviceId == null) {
                // 真 重新生成 保存
                deviceId = createDeviceId();
                saveDeviceIdWithSP(deviceId);
                saveDeviceIdWithFile(deviceId, filePath);
            } else {
                // 保存到sp 中
                saveDeviceIdWithSP(deviceId);
            }
        } else {
            // 查看  file 是个存在有值 没有保存
            String temp = checkDeviceIdWithFile(filePath);
            // Only a missing or unreadable file is rewritten; a file holding a different id is
            // left as it is, and callers still get the preference value.
            if (temp == null) {
                // 缓存中不存在
                saveDeviceIdWithFile(deviceId, filePath);
            }
        }
    }

    /**
     * 在file 中检测 deviceId
     *
     * @param filePath 文件路径
     * @return deviceId
     */
    private String checkDeviceIdWithFile(String filePath) {
        //检查 file
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        BufferedReader bfReader = null;
        String line = null;
        try {
            bfReader = new BufferedReader(new FileReader(file));
            // Only the first line is read; an empty file yields null, just like a missing one.
            line = bfReader.readLine();
        } catch (Exception e) {
            // 读取失败
        } finally {
            try {
                if (bfReader != null) {
                    bfReader.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return line;
    }


    /**
     * 在file 中保存deviceID
     */
    private void saveDeviceIdWithFile(String deviceId, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        try {
            // FileWriter truncates the file, so it holds just this id; a write failure is only
            // logged, and the preference copy remains.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(deviceId);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            // 写入失败
            e.printStackTrace();
        }
    }

    /**
     * 在 sp 中保存deviceID
     */
    private void saveDeviceIdWithSP(String deviceId) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_DEVICE_ID, deviceId);
        editor.apply();
    }

}
