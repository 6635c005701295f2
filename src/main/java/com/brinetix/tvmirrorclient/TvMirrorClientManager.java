/*
 * Finds TV mirroring servers over UDP and asks one to start a mirroring session, reporting results
 * through callbacks, toasts and dialogs. Each request runs on its own worker thread. The thread
 * sends one message built by MessageCodec to MirrorConstants.controlPort from a fresh socket, then
 * reads replies with a short receive timeout. detectTvMirrorSrv probes one address,
 * searchTvMirrorDevice broadcasts a query and opens a device list dialog, and startMirrorProc
 * sends the start request with an optional PIN. The threads read the manager's listeners,
 * activity, codec and devId when they run, and deviceIp carries the chosen address from the PIN
 * dialog back into startMirrorProc.
 */
package com.brinetix.tvmirrorclient;

import app.mirror.client.AddItemTask;
import app.mirror.client.ClientStartTask;
import app.mirror.client.DeviceListAdapter;
import app.mirror.client.DeviceRegistry;
import app.mirror.client.DialogItemClickListener;
import app.mirror.client.LayoutChangeListener;
import app.mirror.client.MirrorConstants;
import app.mirror.client.RefreshClickListener;
import app.mirror.client.ToastTask;
import app.mirror.client.core.MessageCodec;
import app.mirror.client.util.DeviceIdUtil;
import app.mirror.client.util.DimensionUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TvMirrorClientManager {
    public String logTag = "TvMirrorClientManager";
    public Activity activity;
    public int port = MirrorConstants.controlPort;
    /**
     * Default client id, used only until startMirrorProc replaces it with "TMC_" plus the value
     * from DeviceIdUtil.
     */
    public String devId = "TMC_123456";
    public DatagramSocket socket;
    public MessageCodec protocolHelper;
    public OnTvDetectedListen tvDetectedListener;
    public DeviceListAdapter deviceAdapter;
    /**
     * Address of the last start or PIN request; PinCodeSubmitListener reads it at submit time, so
     * a later call changes where a pending PIN is sent.
     */
    public String deviceIp;
    public OnMirrorSrvFoundCb mirrorSrvFoundCb;


    /**
     * Probes a single address and reports through tvDetectedListener on this worker thread: true
     * with the server name and PIN flag on an ack, false on a timeout or on a socket, lookup or
     * send failure.
     */
    private class QueryDeviceThread extends Thread {
        public String targetIp;
        public int targetPort;

        public QueryDeviceThread(String ip,int port) {
            targetIp = ip;
            targetPort = port;
        }

        @Override
        public void run () {
            super.run();
            String send_msg = protocolHelper.buildQueryMessage();

            // Closed however the try ends, a failed lookup or send included.
            try(DatagramSocket socket = new DatagramSocket()){
                // A datagram longer than 1024 bytes is cut to this length by the receive, so a
                // reply must fit here to be parsed whole.
                byte[] rbuffer = new byte[1024];
                // Encoded with the platform default charset, the same charset used below to decode
                // replies.
                byte []msg = send_msg.getBytes();
                DatagramPacket sendPacket=new DatagramPacket(msg, msg.length,InetAddress.getByName(targetIp),targetPort);
                socket.send(sendPacket);
                //接收返回

                socket.setSoTimeout(2000);
                // Up to three reads of two seconds each. Only a reply that is not an ack uses up a
                // read and loops again; an ack or the first timeout ends the loop, so three
                // non-ack packets in a row end it with no callback.
                int retry_num = 3;
                do {
                    retry_num --;
                    try{
                        DatagramPacket packet = new DatagramPacket(rbuffer, rbuffer.length);
                        //阻塞接收数据
                        socket.receive(packet);
                        String rcmd_str = new String(packet.getData(), 0, packet.getLength());
                        String from_ip = packet.getAddress().getHostAddress();
                        int from_port = packet.getPort();
                        String msg_type = protocolHelper.getMsgType(rcmd_str);
                        if("query-mirrorsrv-ack".equals(msg_type)) {
                            //srv-name
                            //require_pincode
                            String srv_name  = protocolHelper.getFieldValue(rcmd_str,"srv-name");
                            boolean require_pincode = protocolHelper.getBooleanField(rcmd_str,"require_pincode");
                            if(tvDetectedListener != null) {
                                tvDetectedListener.OnTvDetectedCallback(from_ip,true,srv_name,require_pincode);
                            }
                            // One ack is enough, so reading stops here.
                            retry_num = 0;
                        }
                    }catch (Exception e) {
                        //接收不到数据则退出
                        if(tvDetectedListener != null) {
                            // A timeout lands here, so a silent address is reported as not
                            // mirroring, using the probed address rather than a sender's.
                            tvDetectedListener.OnTvDetectedCallback(targetIp,false,null,false);
                        }
                        retry_num = 0;
                    }
                }while(retry_num > 0);
                try{
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (Exception e) {
                // Socket creation, host lookup or send failures report the address as not
                // supporting mirroring.
                e.printStackTrace();
                if(tvDetectedListener != null) {
                    tvDetectedListener.OnTvDetectedCallback(targetIp,false,null,false);
                }
            }
        }
    }

    /**
     * Broadcasts one query to MirrorConstants.broadcastAddress and handles every ack that comes
     * back, so several TVs can answer a single request.
     */
    public class BroadcastSearchThread extends Thread {
        public int port;
        public TvMirrorClientManager manager = TvMirrorClientManager.this;

        public BroadcastSearchThread(int port) {
            this.port = port;
        }

        @Override
        public void run () {
            super.run();
            String send_msg = protocolHelper.buildQueryMessage();

            try(DatagramSocket socket=new DatagramSocket()){
                byte[] rbuffer = new byte[1024];
                byte []msg = send_msg.getBytes();
                DatagramPacket sendPacket=new DatagramPacket(msg, msg.length,
                        InetAddress.getByName(MirrorConstants.broadcastAddress), port);
                socket.send(sendPacket);
                //接收返回

                socket.setSoTimeout(3000);
                // At most 16 replies are read, each wait capped at three seconds, and the search
                // ends at the first quiet three-second gap. With four TVs answering, four acks are
                // handled and the fifth read times out.
                int retry_num = 16;
                do {
                    retry_num --;
                    try{
                        DatagramPacket packet = new DatagramPacket(rbuffer, rbuffer.length);
                        //阻塞接收数据
                        socket.receive(packet);
                        String rcmd_str = new String(packet.getData(), 0, packet.getLength());
                        String from_ip = packet.getAddress().getHostAddress();
                        int from_port = packet.getPort();
                        String msg_type = protocolHelper.getMsgType(rcmd_str);
                        if("query-mirrorsrv-ack".equals(msg_type)) {
                            //srv-name
                            //require_pincode
                            String srv_name  = protocolHelper.getFieldValue(rcmd_str,"srv-name");
                            boolean require_pincode = protocolHelper.getBooleanField(rcmd_str,"require_pincode");
                            // A registered callback takes every result on this worker thread and
                            // AddItemTask is skipped; without one, each result is posted to
                            // AddItemTask on the UI thread.
                            if(mirrorSrvFoundCb != null) {
                                mirrorSrvFoundCb.onSrvFound(from_ip,srv_name,require_pincode);
                            } else {
                                /* 添加设备到列表 */
                                activity.runOnUiThread(new AddItemTask(this, from_ip, srv_name, require_pincode));
                            }
                        }
                    }catch (Exception e) {
                        //接收不到数据则退出
                        retry_num = 0;
                    }
                }while(retry_num > 0);
                try{
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the start request carrying the PIN (null when none was given) and devId, then acts on
     * the result code of the first start-mirror-ack.
     */
    public class StartMirrorThread extends Thread {
        public String targetIp;
        public int targetPort;
        public String pinCode;
        public TvMirrorClientManager manager = TvMirrorClientManager.this;

        public StartMirrorThread(String ip,int port, String pinCode) {
            targetIp = ip;
            targetPort = port;
            this.pinCode = pinCode;
        }

        @Override
        public void run () {
            super.run();
            // devId is read when the thread runs, after startMirrorProc has already set it.
            String start_msg = protocolHelper.buildStartMirrorMessage(pinCode, devId);

            try(DatagramSocket socket = new DatagramSocket()){
                byte[] rbuffer = new byte[1024];
                byte []msg = start_msg.getBytes();
                DatagramPacket sendPacket=new DatagramPacket(msg, msg.length,
                        InetAddress.getByName(targetIp),targetPort);
                socket.send(sendPacket);
                //接收返回

                socket.setSoTimeout(2000);
                int retry_num = 3;
                do {
                    retry_num --;
                    try{
                        DatagramPacket packet = new DatagramPacket(rbuffer, rbuffer.length);
                        //阻塞接收数据
                        socket.receive(packet);
                        String rcmd_str = new String(packet.getData(), 0, packet.getLength());
                        String from_ip = packet.getAddress().getHostAddress();
                        int from_port = packet.getPort();
                        String msg_type = protocolHelper.getMsgType(rcmd_str);
                        if("start-mirror-ack".equals(msg_type)) {
                            String session_id = protocolHelper.getFieldValue(rcmd_str, "ssession-id");
                            String result_code = protocolHelper.getFieldValue(rcmd_str, "result-code");
                            // 200 opens TvRemoteActivity with the session id from the ack. 503 and
                            // 404 each post a toast, and 404 also runs ClientStartTask on the UI
                            // thread. Any other code ends the loop with no message.
                            if ("200".equals(result_code)) {
                                TvRemoteActivity.launch(activity, targetIp, devId, session_id);
                            } else if ("503".equals(result_code)) {
                                ////最大连接数限制
                                postMessageFor(TvMirrorClientManager.this, activity,activity.getResources().getString(R.string.tv_mirror_max_conn_limited));
                            } else if ("404".equals(result_code)) {
                                //// pin码错误
                                postMessageFor(TvMirrorClientManager.this, activity, activity.getResources().getString(R.string.tv_mirror_pincode_err));

                                if (activity != null) {
                                    activity.runOnUiThread(new ClientStartTask(this));
                                }
                            }
                            // Any ack ends the loop whatever its code; other message types use up
                            // one of the three reads.
                            retry_num = 0;
                        }
                    }catch (Exception e) {
                        //接收不到数据则退出
                        postMessageFor(TvMirrorClientManager.this, activity,activity.getResources().getString(R.string.tv_mirror_network_err));
                        // A timeout posts the network error toast and ends the attempt without a
                        // retry.
                        retry_num = 0;
                    }
                }while(retry_num > 0);
                try{
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public interface OnMirrorSrvFoundCb {
        void onSrvFound(String ip,String hostname,boolean require_pincode);
    }

    /**
     * Search, start and PIN requests return at once when activity is null, so a usable manager
     * needs a non-null activity here.
     */
    public TvMirrorClientManager(Activity activity) {
        this.activity = activity;
        protocolHelper = new MessageCodec();
    }

    /**
     * These static accessors hand the manager's fields to code that holds only a manager
     * reference.
     */
    public static Activity getActivity(TvMirrorClientManager client) {
        return client.activity;
    }

    public static MessageCodec getProtocolHelper(TvMirrorClientManager client) {
        return client.protocolHelper;
    }

    public static OnMirrorSrvFoundCb getMirrorSrvFoundCb(TvMirrorClientManager client) {
        return client.mirrorSrvFoundCb;
    }

    public static OnTvDetectedListen getTvDetectedListener(TvMirrorClientManager client) {
        return client.tvDetectedListener;
    }

    public static String getDevId(TvMirrorClientManager client) {
        return client.devId;
    }

    /**
     * 检测目标ip是否是映像服务器
     * @param ip
     */
    public void detectTvMirrorSrv(String ip) {
        // Uses MirrorConstants.controlPort, not the port field. Changing the field alone does not
        // move detect, search or start requests.
        QueryDeviceThread thread = new QueryDeviceThread(ip,MirrorConstants.controlPort);
        // Returns at once; the result arrives later through tvDetectedListener.
        thread.start();
    }

    /**
     * 扫描所有电视映像服务
     */
    public void searchTvMirrorDevice() {
        if(activity == null) {
            return;
        }
        // The search thread is started before the dialog is built, and the dialog's adapter is
        // created over DeviceRegistry.devices.
        BroadcastSearchThread bc_thread = new BroadcastSearchThread(MirrorConstants.controlPort);
        bc_thread.start();
        showDeviceListDialog(activity);
    }

    /**
     * 设置搜索到映像服务回调
     * @param callback
     */
    public void setOnBroadCastMirrorSrvFoundCb(OnMirrorSrvFoundCb callback) {
        // A non-null callback takes broadcast results in place of AddItemTask; setting null sends
        // them to AddItemTask again.
        mirrorSrvFoundCb = callback;
    }

    /**
     * 设置是否支持电视镜像功能回调
     * 当不支持时，电视不响应，回调为异常处理
     * @param listener
     */
    public void setOnTvDetectedListen(OnTvDetectedListen listener) {
        tvDetectedListener = listener;
    }


    public void startMirrorProc(String ip) {
        // Sends the start request with a null PIN.
        startMirrorProc(ip,null);
    }

    public static void showPinCodeDialogFor(TvMirrorClientManager client, String ip) {
        client.showPinCodeDialog(ip);
    }

    /**
     * 发送连接请求
     * @param ip
     * @param pincode
     */
    public void startMirrorProc(String ip,String pincode) {
        if(activity == null) {
            return;
        }
        // Remembered so that a PIN entered later is sent to the same address.
        this.deviceIp = ip;
        // Recomputed on each call, so the id in the start message and the one passed to
        // TvRemoteActivity come from the device, not from the field's default.
        devId = "TMC_" + DeviceIdUtil.getDeviceId(activity);
        StartMirrorThread thread = new StartMirrorThread(ip,MirrorConstants.controlPort,pincode);
        thread.start();
    }

    public static void postMessageFor(TvMirrorClientManager client, Context context, String message) {
        client.postMessage(context, message);
    }

    private void showDeviceListDialog(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.tvc_device_list_dialog, null);

        // 创建并设置对话框参数
        ListView listView = dialogView.findViewById(R.id.deviceList);
        // The empty view is shown while the adapter has no devices.
        listView.setEmptyView(dialogView.findViewById(R.id.empty));
        //获取相应的文本控件句柄
        String search_dialog_title = TvcGlobalConfig.getSearchDialogTitle();
        // Null keeps the title from the layout.
        if(search_dialog_title != null) {
            ((TextView) dialogView.findViewById(R.id.Eqname)).setText(search_dialog_title);
        }

        // 添加设备列表适配器
        deviceAdapter = new DeviceListAdapter(activity,DeviceRegistry.devices);
        listView.setAdapter(deviceAdapter);

        // 生成并显示对话框
        dialogView.findViewById(R.id.refresh).setOnClickListener(new RefreshClickListener(this,dialogView));
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));//通过这里设置，去掉边角
        dialog.setCanceledOnTouchOutside(true);
        dialog.setView(dialogView);
        dialog.show();
        dialog.getWindow().setLayout(DimensionUtil.dpToPx(activity,320), ViewGroup.LayoutParams.WRAP_CONTENT);//需要在show()之后才会生效
        // 更新对话框高度
        dialogView.addOnLayoutChangeListener(new LayoutChangeListener(this,dialogView));

        // 添加设备项点击监听器
        listView.setOnItemClickListener(new DialogItemClickListener(this,dialog));
    }

    private void showPinCodeDialog(String ip) {
        if(activity == null) {
            return;
        }
        // Saved before the dialog opens so the submit handler knows which address to use.
        this.deviceIp = ip;

        try {
            PinCodeInputDialog dialog = new PinCodeInputDialog(activity);
            dialog.setTitle(activity.getResources().getString(R.string.tvc_pin_code_hint_text));
            dialog.setPinCodeListener(new PinCodeSubmitListener());
            dialog.show();
        } catch(Exception e) {
            // the dialog could not be shown; ignored
        }
    }

    /**
     * Each submit starts a new start request with the typed value, sent to whatever deviceIp holds
     * at that moment.
     */
    private class PinCodeSubmitListener implements PinCodeInputDialog.OnPinCodeSubmitListener {
        @Override
        public boolean onPinCodeSubmit(androidx.appcompat.app.AlertDialog dialog, String value) {
            startMirrorProc(deviceIp,value);
            return false;
        }
    }

    private void postMessage(Context context, String message) {
        // Each message gets its own short-lived thread running ToastTask.
        new Thread(new ToastTask(this, context, message)).start();
    }

}
