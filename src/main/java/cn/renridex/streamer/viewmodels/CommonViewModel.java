/*
 * Holds the app-wide settings that screens share as LiveData: organisation name and code, camera
 * number, tally state, toasts, device info and video options. Org code and camera number are
 * restored from shared preferences at construction, and their setters, plus the org name setter,
 * write back to preferences as well as updating LiveData. setTalkbackOn sets the active flag of
 * every stored incoming connection and of one outgoing connection chosen by camera number, and
 * saves each entry to ObjectBox.
 */
package cn.renridex.streamer.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cn.renridex.streamer.Connection;
import cn.renridex.streamer.IncomingConnection;
import cn.renridex.streamer.ObjectBox;

import com.blankj.utilcode.util.SPStaticUtils;

import io.objectbox.Box;

import java.util.List;

import org.json.JSONObject;

public class CommonViewModel extends ViewModel {
    /**
     * Kept only in memory, so it reads true again whenever a new CommonViewModel is created.
     */
    private boolean isTalkbackOn = true;
    private MutableLiveData<String> orgName = new MutableLiveData<>();
    private MutableLiveData<String> orgCode = new MutableLiveData<>();
    private MutableLiveData<Integer> cameraNo = new MutableLiveData<>();
    private MutableLiveData<JSONObject> tally = new MutableLiveData<>();
    public MutableLiveData<Boolean> isLiveOn = new MutableLiveData<>();
    public MutableLiveData<String> videoSizeList = new MutableLiveData<>();
    public MutableLiveData<String> videoBitrateMode = new MutableLiveData<>();
    public MutableLiveData<String> videoBitrate = new MutableLiveData<>();
    private MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private MutableLiveData<String> deviceInfo = new MutableLiveData<>();
    /**
     * Org name is not reloaded here, so it stays unset until setOrgName runs, even though
     * setOrgName persists it.
     */
    public CommonViewModel() {
        System.out.println("CommonViewModel initial");
        this.orgCode.setValue(SPStaticUtils.getString("org_code", ""));
        this.cameraNo.setValue(SPStaticUtils.getInt("camera_no", 0));
    }

    public void setOrgName(String orgName) {
        this.orgName.setValue(orgName);
        SPStaticUtils.put("org_name", orgName);
    }

    public MutableLiveData<String> getOrgName() {
        return this.orgName;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo.setValue(deviceInfo);
    }

    public MutableLiveData<String> getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setOrgCode(String orgCode) {
        System.out.println("setOrgCode:"+orgCode);
        this.orgCode.setValue(orgCode);
        SPStaticUtils.put("org_code", orgCode);
    }

    public MutableLiveData<String> getOrgCode() {
        return this.orgCode;
    }

    public void setCameraNo(Integer cameraNo) {
        this.cameraNo.setValue(cameraNo);
        SPStaticUtils.put("camera_no", cameraNo);
    }

    public MutableLiveData<Integer> getCameraNo() {
        return this.cameraNo;
    }

    public void setTalkbackOn(boolean on) {
        this.isTalkbackOn = on;
        // 对导播机连接激活或禁用
        Box<IncomingConnection> incomingConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);
        // Every incoming connection gets the new flag and is saved back one by one.
        for (IncomingConnection connection : incomingConnectionBox.getAll()) {
            connection.active = on;
            incomingConnectionBox.put(connection);
        }
        // 对回采连接激活或禁用
        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
        List<Connection> connectionList = connectionBox.getAll();

        // Camera numbers start at 1, so camera 3 gives cameraIndex = 2 and targets list index 5, the second
        // entry of that camera's pair. This assumes entries are stored in pairs per camera, in
        // order. A null camera number throws here.
        int cameraIndex = this.cameraNo.getValue() -1;

        System.out.println("size::"+ connectionList.size() +" "+this.cameraNo.getValue());
        for (Connection connection : connectionList) {
            // indexOf scans the list again for each entry to get the position that is matched
            // against the camera's slot.
            int index = connectionList.indexOf(connection);
            System.out.println("index::"+ index);
            System.out.println("streamid:"+ connection.streamid);
            if (index == (cameraIndex*2)+1) {
                connection.active = on;
            }
            // Each entry is saved back whether or not its flag changed.
            connectionBox.put(connection);
        }

    }

    public boolean isTalkbackOn() {
        return this.isTalkbackOn;
    }

    /**
     * postValue lets background threads, such as network callbacks, set this, and the value
     * reaches observers later on the main thread; setOrgName, setOrgCode, setCameraNo and
     * setDeviceInfo use setValue and need the main thread.
     */
    public void setTally(JSONObject tally) {
        this.tally.postValue(tally);
    }

    public MutableLiveData<JSONObject> getTally() {
        return this.tally;
    }

    public void setToastMessage(String toastMessage) {
       this.toastMessage.postValue(toastMessage);
    }

    public MutableLiveData<String> getToastMessage() {
        return this.toastMessage;
    }
}
