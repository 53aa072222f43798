/*
 * Bridges the JavaScript actions "initPlugin", "scan" and "open" to a door-lock SDK and answers
 * with a JSON string holding code, message and data. pluginInitialize fills the shared resMap
 * table that every reply is built from. Scan calls cache the serials the SDK reports and reuse
 * them within 10 seconds of the last scan that found any. open does not use that cache: it builds
 * the device model from the JSON argument it receives, and the SDK reports the outcome later
 * through callback.
 */
package ZensaZo;

import android.os.Bundle;
import android.util.Log;

import com.intelligoo.sdk.LibDevModel;
import com.intelligoo.sdk.LibInterface;
import com.intelligoo.sdk.ScanCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZensaZo extends CordovaPlugin {

    public CallbackContext callbackContentParam;//回调方法
    public CallbackContext scanCallbackParam;//正在扫描的调用的回调方法，扫描结果回给它
    public CallbackContext openCallbackParam;//正在开门的调用的回调方法，开门结果回给它
    public String actionParam;//需要执行的方法名，也是js里收下来的值
    public JSONArray argsParam;//js里传下来的参数
    private static String TAG = "TEST";
    /**
     * Static, so all instances share it; it maps a result key such as "open_fail" to a map holding
     * "code" and "message".
     */
    public final static Map<String, Map> resMap = new HashMap<String, Map>();

    public ArrayList<String> zensaZoList = new ArrayList<String>();// 蓝牙设备列表
    Long lastScanTime;//最后一次扫描设备的时间



    /**
     *
     * plugin初始化，相当于java里的onCreate
     *
     */
    @Override
    public void pluginInitialize() {
        // The static table and the device list are emptied before they are refilled, so a second
        // initialization leaves no stale entries.
        resMap.clear();
        zensaZoList.clear();
        // Placed 20 seconds in the past so that the first scan call always passes the 10-second
        // check.
        lastScanTime = System.currentTimeMillis()-20000;//初始化最近扫描设备的时间
        resMap.put("init_success", createResultCode("1000", "初始化成功"));//初始化
        resMap.put("scan_success", createResultCode("1000", "扫描成功"));//扫描
        resMap.put("open_success", createResultCode("1000", "开门成功"));//开门

        resMap.put("scan_fail", createResultCode("1001", "扫描失败"));
        resMap.put("open_fail", createResultCode("1002", "开门失败"));
        resMap.put("open_timeout", createResultCode("1003", "开门超时"));
        resMap.put("program_exception", createResultCode("1004", "程序异常"));//执行插件过程中，发生崩溃等意外事件的必定返回的值

    }

    /**
     * 返回MAP格式的结果码
     * @param code
     * @param message
     * @return
     */
    private Map createResultCode(String code, String message) {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("code", code);
        temp.put("message", message);
        return temp;
    }

    public void returnScanResult(CallbackContext callbackContext){
        String info = "";
        // Joins the cached serials with commas; an empty list still answers scan_success with
        // empty data.
        for (int i = 0; i < zensaZoList.size(); i++) {
            if(i == 0){
                info += zensaZoList.get(i);
            }else {
                info += ","+zensaZoList.get(i);
            }

        }
        Log.e(TAG, "扫描到的信息：");
        Log.e(TAG, info);
        result(callbackContext,resMap.get("scan_success"),info);
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG,"进入插件内,方法："+action);
        Boolean hasAction = false;
        callbackContentParam = callbackContext;
        actionParam = action;
        argsParam =  args;
        // Replies success at once with empty data; no SDK call is made.
        if(action.equals("initPlugin")){
            result(callbackContentParam,resMap.get("init_success"),"");//返回插件初始化成功
            hasAction = true;
        }else if(action.equals("scan")) {
            hasAction = true;
            Long nowTime = System.currentTimeMillis();
            // For example, a call 8000 ms after the last scan that found devices is not above
            // 10000, so the cached list is returned.
            Long time = nowTime - lastScanTime;
            if(time > 10000){
                // The list is cleared only when a real scan starts, so the cached path keeps the
                // previous results.
                zensaZoList.clear();
                Log.e(TAG, "进行扫描");
                scan();//扫描
            }else{
                Log.e(TAG, "跳过扫描");
                returnScanResult(callbackContentParam);//返回扫描结果
            }

        }else if (action.equals("open")) {
            hasAction = true;
            open();//开门
        }
        return hasAction;
    }

    private void result(CallbackContext callbackContext,Map result,String data){
        try {
            // For example, open_fail with data "5" gives
            // {"code":"1002","message":"开门失败","data":"5"}; if building the JSON fails, the error
            // callback gets plain text instead.
            JSONObject resJson = new JSONObject();
            resJson.put("code", result.get("code"));
            resJson.put("message", result.get("message"));
            resJson.put("data", data);
            Log.e(TAG, resJson.toString());
            callbackContext.success(resJson.toString());
        } catch (Exception e) {
            callbackContext.error("程序异常");
        }
    }

    /**
     *
     * 扫描方法
     *
     */
    private void scan(){

        scanCallbackParam = callbackContentParam;
        // A nonzero return means the scan did not start and scan_fail is sent at once; otherwise
        // onScanResult replies later.
        int ret = LibDevModel.scanDevice(cordova.getActivity(), true, 1000, showAllScanCallback);
        if (0 != ret) {//非0就是调用扫描方法失败了
            result(callbackContentParam,resMap.get("scan_fail"),"");
        }

    }

    ScanCallback showAllScanCallback = new ScanCallback() {
        // 蓝牙门锁扫描回调
        @Override
        public void onScanResult(ArrayList<String> strArray, ArrayList<Integer> rssiArr) {
            Log.e(TAG, "扫描完毕");
            Log.e(TAG, strArray.toString()+","+rssiArr.toString());

            // lastScanTime changes only when serials were reported, so an empty scan does not
            // start a new 10-second window.
            if (strArray.size()>0) {
                Log.e(TAG," 设置上次扫描时间");
                lastScanTime = System.currentTimeMillis();
                for (int i = 0; i < strArray.size(); i++) {
                    zensaZoList.add(strArray.get(i));
                }
            }
            returnScanResult(scanCallbackParam);

        }
        // 一次性扫描到蓝牙门锁回调
        @Override
        public void onScanResultAtOnce(final String strDeviceSn, final int rssi) {
            // This per-device callback only logs; the list is filled from onScanResult alone.
            Log.e(TAG, "扫描到设备,设备信息:" + strDeviceSn + ",rssi:" + rssi);
        }
    };


    /**
     *
     *
     * 开门方法
     *
     */
    private void open(){
        try {
            // Argument 0 is a JSON string; a missing key or a non-integer privilege or device_type
            // throws, and the catch answers program_exception (1004).
            String jsonStr = argsParam.getString(0);
            JSONObject jsonObj = new JSONObject(jsonStr);
            LibDevModel libDevice =  parseDeviceModel(
                    jsonObj.getString("device_sn"),
                    jsonObj.getString("device_mac"),
                    jsonObj.getString("e_key"),
                    jsonObj.getString("start_date"),
                    jsonObj.getString("end_date"),
                    jsonObj.getInt("privilege"),
                    jsonObj.getInt("device_type")
            );
            openCallbackParam = callbackContentParam;
            // A nonzero return sends open_fail at once; on 0, the reply comes from
            // callback.setResult.
            int ret = LibDevModel.openDoor(cordova.getActivity(),libDevice,callback);

            if(0 != ret){
                result(callbackContentParam,resMap.get("open_fail"),"");
            }
        } catch (Exception e) {
            result(callbackContentParam,resMap.get("program_exception"),"");
        }


    }


    private LibDevModel parseDeviceModel(String deviceSn, String deviceMac, String eKey, String startDate, String endDate, int privilege, int devType){
        LibDevModel device = new LibDevModel();
        device.devSn = deviceSn;
        device.devMac = deviceMac;
        device.devType = devType;
        device.eKey = eKey;
        device.startDate = startDate;
        device.endDate = endDate;
        device.privilege = privilege;
        return device;

    }


    LibInterface.ManagerCallback callback = new LibInterface.ManagerCallback() {
        // 开锁回调
        @Override
        public void setResult(final int result, Bundle arg1) {
            // The reply is sent from a task on Cordova's thread pool, not from the thread the SDK
            // calls setResult on.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    if(result==0){
                        result(openCallbackParam,resMap.get("open_success"),result+"");
                    }else if(result==0x30){//48 开门超时
                        result(openCallbackParam,resMap.get("open_timeout"),result+"");
                    }else{
                        result(openCallbackParam,resMap.get("open_fail"),result+"");
                    }

                }
            });
        }
    };

}
