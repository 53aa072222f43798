/*
 * Bridges the JavaScript actions "scan" and "open" to a Bluetooth lock SDK and answers each call
 * with a string of the form "code:data:message". execute stores the latest callback and arguments
 * in fields, and scan and open read them from there. A scan clears the cached device list and
 * starts the SDK scan. LockCallBack then adds each newly seen device id and, when the scan ends,
 * replies with the ids joined by commas. open only searches this cached list, so a scan must have
 * found the lock before open can reach it. Scan calls within 10 seconds of the last scan that
 * found devices reuse the cache.
 */
package AlviZa;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dh.bluelock.imp.BlueLockPubCallBackBase;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AlviZa extends CordovaPlugin {
    private String TAG = "AlviZa";
    public BlueLockPub blueLockPub;//蓝牙锁原生SDK的对象

    /*
    执行类需要的几个参数
    * */
    CallbackContext callbackContentParam;//回调方法
    /**
     * Kept apart from callbackContentParam because every execute call overwrites that field, while
     * SDK results arrive later and must reach the call that started the operation.
     */
    CallbackContext scanCallbackParam;//正在扫描的调用的回调方法，扫描结果回给它
    CallbackContext openCallbackParam;//正在开门的调用的回调方法，开门结果回给它
    String actionParam;//需要执行的方法名，也是js里收下来的值
    JSONArray argsParam;//js里传下来的参数

    /**
     * These codes form the first part of every reply string built by result().
     */
    public static final String RES_ACTION_SUCCESS = "1000";
    public static final String RES_NOT_SUPPORT = "1001";
    public static final String RES_NO_DEVICES = "1002";
    public static final String RES_DEVICE_NOT_FOUND = "1003";
    public static final String RES_PROGRAM_EXCEPTION = "1004";

    public LockCallBack lockCallback = new LockCallBack();
    public ArrayList<LEDevice> leDeviceList = new ArrayList<LEDevice>();// 蓝牙设备列表
    Long lastScanTime;//最后一次扫描设备的时间

    /*
        plugin初始化，相当于java里的onCreate
    */
    @Override
    protected void pluginInitialize() {
        Log.e(TAG, "插件初始化");
        super.pluginInitialize();
        blueLockPub = BlueLockPub.bleLockInit(cordova.getActivity());
        // Set 20 seconds in the past so that the first scan call always passes the 10-second check
        // in execute (20000 > 10000).
        lastScanTime = System.currentTimeMillis()-20000;//最后一次扫描设备的时间

        /*
        成功时返回 0
         */
        int result = blueLockPub.bleInit(cordova.getActivity());
        // A return of 0 means success; either outcome is only logged and initialization carries
        // on.
        if (result == 0){
            Log.e(TAG, "初始化成功");
        }else{
            Log.e(TAG, "初始化失败");
        }
        // Blocks the initializing thread for one second before the lock mode and the callback are
        // set; an interrupt is only logged.
        try {
            Thread.sleep(1000);
            Log.e(TAG, "程序停止1秒成功");
        } catch (Exception e) {
            Log.e(TAG, "程序停止1秒异常");
        }

        blueLockPub.setLockMode(2, null, false);// 设置锁操作模式
        // Scan and open results reach the plugin only through lockCallback, so it has to be
        // registered before either action runs.
        blueLockPub.setResultCallBack(lockCallback);// 设置操作结果回调(开门结果等)
    }



    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG,"进入插件内"+action);
        // Any action other than "scan" or "open" returns false, which Cordova reports to
        // JavaScript as an invalid action.
        Boolean hasAction = false;

        //保存传入的参数到全局的变量，方便后面的方法可以拿到
        callbackContentParam = callbackContext;
        actionParam = action;
        argsParam =  args;

        //选择对应方法
        if(actionParam.equals("scan")) {
            hasAction = true;
            Long nowTime = System.currentTimeMillis();
            // For example, with a last scan at t and a call at t+8000, time is 8000 and not above
            // 10000, so the cached list is returned without scanning.
            Long time = nowTime - lastScanTime;
            if(time > 10000){
                scan();//扫描
            }else{
                Log.e(TAG, "跳过扫描");
                returnScanResult(callbackContentParam);//返回扫描结果
            }
        }else if (actionParam.equals("open")) {
            hasAction = true;
            open();//开门
        }
        return hasAction;
    }

    /****************************************以下方法是插件自定义的 *****************************************************************/
    /*
          扫描附近的门锁
      */
    private void scan() {
        Log.e(TAG,"开始执行扫描方法");
        //检查定位、存储和摄像头权限
        checkPermission();
        leDeviceList.clear();//清空设备列表
        scanCallbackParam = callbackContentParam;
        // No result is sent from this method; the reply goes to scanCallbackParam from
        // scanDeviceEndCallBack.
        blueLockPub.scanDevice(1000);
    }

    /*
    返回扫描信息
    */
    public void returnScanResult(CallbackContext callbackContext){
        String info = "";
        // Joins the cached ids with commas, so ids A and B give "1000:A,B:扫描成功"; an empty list
        // still gives success code 1000 with empty data.
        for (int i = 0; i < leDeviceList.size(); i++) {
            if(i == 0){
                info += leDeviceList.get(i).getDeviceId();
            }else {
                info += ","+leDeviceList.get(i).getDeviceId();
            }

        }
        result(callbackContext,RES_ACTION_SUCCESS,info,"扫描成功");
    }


    private void result(CallbackContext callbackContext,String code,String data,String msg){
        // An empty data part gives two colons in a row, for example "1003::找不到对应设备".
        String res = code + ":" + data + ":" + msg;
        Log.e(TAG,"返回结果：" + res);
        callbackContext.success(res);
    }
    /*
           开门
       */
    private void open() {
        try {
            Log.e(TAG, "开始执行开门方法");
            // Argument 0 is the device id and argument 1 the password; a missing argument throws,
            // and the catch below answers 1004.
            String deviceId = argsParam.getString(0);
            String devicePassword = argsParam.getString(1);
            // With an empty cache the reply is 1002 and no lookup is made.
            if(leDeviceList.size()>0){
                Boolean hasDevice = false;
                for (int i = 0; i < leDeviceList.size(); i++) {
                    if(deviceId.equals(leDeviceList.get(i).getDeviceId())){
                        hasDevice =true;
                        // On a match no reply is sent here; openCloseDeviceCallBack answers this
                        // stored callback later.
                        openCallbackParam = callbackContentParam;
                        blueLockPub.oneKeyOpenDevice(leDeviceList.get(i), deviceId, devicePassword);
                        break;
                    }
                }
                if(!hasDevice){
                    result(callbackContentParam,RES_DEVICE_NOT_FOUND,"","找不到对应设备");
                }
            }else{
                result(callbackContentParam,RES_NO_DEVICES,"","附近没有设备");
            }
        } catch (Exception e) {
            result(callbackContentParam,RES_PROGRAM_EXCEPTION,"","程序异常");
        }
    }




    private void checkPermission(){
        // If the package lookup fails, JELLY_BEAN_MR2 (18) stays and no runtime permissions are requested.
        int targetSdkVersion = Build.VERSION_CODES.JELLY_BEAN_MR2;
        // 使用获取到的版本号
        try {
            final PackageInfo info = cordova.getActivity().getPackageManager().getPackageInfo(
                    cordova.getActivity().getPackageName(), 0);

            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runtime permissions are requested only for apps targeting API 23 (M) or higher; below
        // that, the check is skipped.
        if(targetSdkVersion >= Build.VERSION_CODES.M){
            try {

                List<String> permissions = new ArrayList<String>();
                // 判断是否授予蓝牙定位权限

                if (ContextCompat.checkSelfPermission(
                        cordova.getActivity(),
                        "android.permission.ACCESS_COARSE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions
                            .add("android.permission.ACCESS_COARSE_LOCATION");

                }

                if (ContextCompat.checkSelfPermission(
                        cordova.getActivity(),
                        "android.permission.READ_EXTERNAL_STORAGE")
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions
                            .add("android.permission.READ_EXTERNAL_STORAGE");

                }

                if (ContextCompat.checkSelfPermission(
                        cordova.getActivity(),
                        "android.permission.CAMERA")
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions
                            .add("android.permission.CAMERA");

                }

                // Only the permissions not yet granted are requested, all in one dialog with
                // request code 1.
                if (!permissions.isEmpty()) {
                    String[] params = permissions.toArray(new String[permissions
                            .size()]);// 将List转为数组

                    ActivityCompat.requestPermissions(
                            cordova.getActivity(), params, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /****************************************以上方法是插件自定义的 *****************************************************************/

    /**************************************** 所有回调方法的类 *****************************************************************/
    class LockCallBack extends BlueLockPubCallBackBase {

        /**
         * 开关锁结果回调
         */
        @Override
        public void openCloseDeviceCallBack(final int result, final int battery, final String... macAddres) {
            Log.e(TAG,"开门回调: " + result);
            // Result 0 gives "1000:0:开门成功"; any other result, such as 7, gives "1004:7:开门失败", with
            // the SDK result as the data part.
            if (result == 0) {
                result(openCallbackParam,RES_ACTION_SUCCESS,String.valueOf(result),"开门成功");
            } else {
                result(openCallbackParam,RES_PROGRAM_EXCEPTION,String.valueOf(result),"开门失败");
            }
        }

        @Override
        public void scanDeviceCallBack(LEDevice ledevice, int result, int rssi) {
            // Devices are deduplicated by device id, and the first LEDevice seen for an id is the
            // one kept.
            Log.e(TAG," 扫描到设备ID: " + ledevice.getDeviceId());
            String deviceId = ledevice.getDeviceId();
            Boolean hasSave = false;
            for (int i = 0; i < leDeviceList.size(); i++) {
                if(deviceId.equals(leDeviceList.get(i).getDeviceId())){
                    hasSave = true;
                    break;
                }
            }
            if (!hasSave) {
                leDeviceList.add(ledevice);
            }
        }
        @Override
        public void scanDeviceEndCallBack(int result){
            Log.e(TAG," 扫描完毕");
                // The time is updated only when a device was found, so after an empty scan the
                // next scan call scans again.
                if (leDeviceList.size()>0) {
                    Log.e(TAG," 设置上次扫描时间");
                    lastScanTime = System.currentTimeMillis();
                }
                // Replies to the callback that started the scan, not to whatever call came last.
                returnScanResult(scanCallbackParam);

        }
    }

}
