/*
 * Browses image and video files in folders named DCIMA or DCIMB at the top of mounted storage
 * volumes, and sends a USB control request when the user exits. onCreate builds views and
 * adapters, scanVolumes finds the folders through a reflective StorageManager call, and
 * loadFilesFrom fills the four-column grid. scheduleScan repeats the scan until a folder appears
 * or a tick value of 10 shows the error view. The exit button and Back both run exit, which sends
 * a one-byte request with retries and reacts to its result. Device and connection start as
 * MainActivity's static ones; only a connection opened here is ever closed.
 */
package com.melbedex.edr;

import a.a.c_2;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melbedex.edr.util.FileIntents;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UDiskActivity extends android.support.v7.app.AppCompatActivity {

    private FileAdapter fileAdapter;
    private LinearLayout errorContainer;
    /**
     * Non-cancelable dialog shown from onCreate and retry; it stays up until a scan finds a folder
     * or the tick limit is hit.
     */
    private ProgressDialog loadingDialog;
    /**
     * Folders named DCIMA or DCIMB found by scanVolumes; DirectoryAdapter shows this list.
     */
    private List<File> dirList;
    private RadioGroup radioGroup;
    private RadioButton videoRadio;
    private RadioButton imageRadio;
    /**
     * Handle of the repeating scan started by scheduleScan; retry overwrites it with a new chain.
     */
    private a.a.b.b scanSubscription;
    /**
     * Files of currentDir that pass the active suffix filter. FileAdapter reads this list
     * directly, so every change must be followed by a notify call.
     */
    private List<File> displayFiles;
    /**
     * Folder whose files are listed; it is reloaded when the radio selection changes or a file is
     * deleted.
     */
    private File currentDir;
    private DirectoryAdapter dirAdapter;
    private RecyclerView recyclerView;
    private Button exitButton;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private static String TAG = "tttaaaggg";
    /**
     * Both start as MainActivity's static values in onCreate. usbConnection may later hold one
     * opened in exit, which is the only kind this class closes.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    /**
     * Shown after an exit request succeeds; only onDestroy dismisses it.
     */
    private ProgressDialog switchDialog;
    /**
     * Handle of the latest exit request; exit disposes a running one before starting another.
     */
    private a.a.b.b exitSubscription;

    /**
     * Lists only a folder named exactly DCIMA; for any other folder, DCIMB included, the list ends
     * up empty. A file is kept when its name ends with a suffix from the image array while the
     * picture button is checked, or from the video array while the video button is checked. With
     * neither button checked nothing is kept, and the error container is hidden either way.
     */
    private void loadFilesFrom(File currentRoot) {
        displayFiles.clear();
        final String dirName = currentRoot.getName();
        if (currentRoot.isDirectory() && TextUtils.equals(dirName, "DCIMA")) {
            for (File file : currentRoot.listFiles()) {
                if (imageRadio.isChecked()) {
                    if (endsWithAny(file.getName(), getResources().getStringArray(R.array.fileEndingImage))) {
                        displayFiles.add(file);
                    }
                } else if (videoRadio.isChecked()) {
                    if (endsWithAny(file.getName(), getResources().getStringArray(R.array.fileEndingVideo))) {
                        displayFiles.add(file);
                    }
                }
            }

        }
        fileAdapter.notifyDataSetChanged();
        errorContainer.setVisibility(View.GONE);
    }

    /**
     * Case-sensitive suffix test; an empty suffix array returns false. Example: "a.jpg" with
     * suffixes {".mp4", ".jpg"} fails the first suffix and returns true on the second.
     */
    private boolean endsWithAny(String name, String[] suffixes) {
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends value 0x0B00 with the single byte 0, then maps the outcome. -2 (no permission) asks
     * for permission, and zero or more shows the non-cancelable switch dialog. -1 after all
     * retries closes a connection opened here and, on the first failure only, runs exit once more.
     * Other negative results are ignored.
     */
    private void exit() {
        // When no connection is held, the device list is searched again so usbDevice points at a
        // currently attached match.
        if (usbConnection == null) {
            findUsbDevice();
        }
        // A request still running is disposed first, so only one thread uses the connection.
        if (exitSubscription != null && !exitSubscription.f_()) {
            exitSubscription.a();
        }
        exitSubscription = c_2.a("")
                .b(a.a.h.a_2.b())
                .b(200, TimeUnit.MILLISECONDS)
                .a(new a.a.d.d<Throwable>() {
                    @Override
                    public void a(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                })
                .a(new a.a.d.e<String, Integer>() {
                    @Override
                    public Integer a(String s) throws InterruptedException {
                        //5.执行控制传输
                        int ret = -1;
                        if (usbManager.hasPermission(usbDevice)) {
                            //1.得到usb接口
                            final UsbInterface usbInterface = usbDevice.getInterface(0);
                            //2.打开设备连接并获取usbdevixeconnection对象用来进行控制传输
                            if (usbConnection == null) {
                                // The connection opened here is stored in the field and reused by
                                // later exits until a -1 result clears it.
                                usbConnection = usbManager.openDevice(usbDevice);
                            }
                            //3.独占接口
                            byte[] bytes = {(byte) 0x00};
                            boolean b1 = usbConnection.claimInterface(usbInterface, true);
                            Log.e(TAG, "diskToggle: claimInterface" + b1);
                            // The one-byte array holding 0 is sent by this first try and by every
                            // retry below.
                            ret = usbConnection.controlTransfer(
                                    0x21,  //requestType
                                    0x01,  //request
                                    0x0B00,   //value
                                    1024,   //index
                                    bytes,
                                    1,   //length
                                    0      //timeout
                            );
                            //6.释放Usb接口
                            usbConnection.releaseInterface(usbInterface);
                            Log.e(TAG, "diskToggle: result" + ret);
                            // Retries every 100 ms, up to ten times, until the transfer returns
                            // anything other than -1. The interface is claimed and released
                            // around each try.
                            int tries = 0;
                            while (ret == -1 && tries++ < 10) {
                                Thread.sleep(100);


                                boolean b = usbConnection.claimInterface(usbInterface, true);
                                Log.e(TAG, "diskToggle: claimInterface" + b);
                                ret = usbConnection.controlTransfer(
                                        0x21,  //requestType
                                        0x01,  //request
                                        0x0B00,   //value
                                        1024,   //index
                                        bytes,
                                        1,   //length
                                        0      //timeout
                                );
                                //6.释放Usb接口
                                usbConnection.releaseInterface(usbInterface);
                            }
                        } else {
                            //由于没有USB控制权限,并不是因为连接错误
                            ret = -2;
                        }
                        return ret;
                    }
                })
                .a(a.a.a.b.a_2.a())
                .b(new a.a.d.d<Integer>() {
                    @Override
                    public void a(Integer result) {
                        if (result == -2) {
                            requestUsbPermission();
                        } else if (result >= 0) {
                            // Nothing here finishes the activity; the dialog stays until onDestroy
                            // dismisses it.
                            switchDialog = new ProgressDialog(UDiskActivity.this);
                            switchDialog.setCancelable(false);
                            switchDialog.setMessage(getString(R.string.changeToUVC));
                            switchDialog.show();
                        } else if (result == -1) {
                            // A connection opened here is closed; MainActivity's stays its own.
                            if (usbConnection != MainActivity.usbDeviceConnection) {
                                usbConnection.close();
                            }
                            // Clearing the field makes the next exit call search the devices again
                            // and open a fresh connection.
                            usbConnection = null;
                            // exitState turns 1 on the first -1, so a second -1 ends the sequence
                            // with no further request and no message. Back and the exit button
                            // reset it to 0.
                            if (exitState == 0) {
                                exitState = 1;
                                exit();
                            }
                        }
                    }
                });
    }


    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;

        public FileViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text);
            icon = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Grid adapter over displayFiles; it keeps no list of its own and shows whatever loadFilesFrom
     * last left there.
     */
    private class FileAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return displayFiles.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFileViewHolder(parent, viewType);
        }

        public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(UDiskActivity.this).inflate(R.layout.item_file_rect, parent, false);
            return new FileViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFileItem((FileViewHolder) holder, position);
        }

        public void bindFileItem(FileViewHolder holder, int position) {
            final File file = displayFiles.get(position);
            final String name = file.getName();

            // A long press asks for confirmation before deleting. The delete result is not
            // checked, and the list is rebuilt from currentDir with the current filter either way.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(UDiskActivity.this);
                    View view = LayoutInflater.from(UDiskActivity.this).inflate(R.layout.dialog_format, null);
                    Button btnY = (Button) view.findViewById(R.id.btnY);
                    Button btnN = (Button) view.findViewById(R.id.btnN);
                    TextView textView = (TextView) view.findViewById(R.id.text_content);
                    builder.setView(view);
                    final android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    textView.setText(String.format(getString(R.string.delete), file.getName()));
                    btnY.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            file.delete();
                            loadFilesFrom(currentDir);
                            fileAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    btnN.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    return true;
                }
            });
            holder.title.setText(file.getName());
            // Every listed file passed one of the suffix filters in loadFilesFrom, so one of these
            // two branches sets the icon; images get a Glide thumbnail at 0.2 of full size.
            if (endsWithAny(name, getResources().getStringArray(R.array.fileEndingImage))) {
                Glide.with(UDiskActivity.this).load(file).thumbnail(0.2f).into(holder.icon);
            } else if (endsWithAny(name, getResources().getStringArray(R.array.fileEndingVideo))) {
                holder.icon.setImageResource(R.drawable.ic_play_circle_outline_white_48dp);
            }

            // Opens the file with the intent FileIntents builds for its type, chosen by the same
            // suffix test used for the icon.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (endsWithAny(name, getResources().getStringArray(R.array.fileEndingImage))) {
                        final Intent intent = FileIntents.imageIntent(file);
                        startActivity(intent);

                    } else if (endsWithAny(name, getResources().getStringArray(R.array.fileEndingVideo))) {
                        final Intent intent = FileIntents.videoIntent(file);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Grid adapter over dirList; tapping a folder lists its files and swaps the grid to
     * FileAdapter. Only scanVolumes installs the directory adapter again.
     */
    private class DirectoryAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return dirList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDirViewHolder(parent, viewType);
        }

        public DirectoryViewHolder createDirViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(UDiskActivity.this).inflate(R.layout.item_file_rect, parent, false);
            return new DirectoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDirItem((DirectoryViewHolder) holder, position);
        }


        public void bindDirItem(DirectoryViewHolder holder, int position) {
            final File directory = dirList.get(position);
            holder.title.setText(directory.getName());
            holder.icon.setImageResource(R.drawable.ic_folder_white_48dp);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentDir is set first because the radio listener and the delete action
                    // reload from it.
                    currentDir = directory;
                    loadFilesFrom(directory);
                    recyclerView.setAdapter(fileAdapter);
                }
            });
        }

        class DirectoryViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView icon;

            DirectoryViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.text);
                icon = (ImageView) itemView.findViewById(R.id.image);
            }
        }
    }

    /**
     * Must run before scanVolumes, which installs these adapters; the grid has four columns.
     */
    private void initRecycler() {
        recyclerView.setLayoutManager(new GridLayoutManager(UDiskActivity.this, 4));
        fileAdapter = new FileAdapter();
        dirAdapter = new DirectoryAdapter();
    }

    /**
     * Shows the directory grid first, then reads every volume path and looks one level down for
     * folders named DCIMA or DCIMB. Each DCIMA found becomes currentDir and switches the grid to
     * its files, so with several volumes the last one scanned wins. With only DCIMB folders the
     * directory grid stays.
     */
    private void scanVolumes() {
        recyclerView.setAdapter(dirAdapter);
        try {
            final StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            String paths[] = null;
            try {
                // getVolumePaths is looked up by reflection. If the lookup or call fails, paths
                // stays null and the loops below throw; the outer catch prints that, leaving
                // dirList empty and the directory adapter not notified.
                Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
                getVolumePaths.setAccessible(true);
                try {
                    paths = (String[]) getVolumePaths.invoke(sm);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                for (String pathiter : paths) {
                    System.out.println("path----> " + pathiter + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //path下 这个或者下一级里面的 子文件 再查找文件和  文件夹
            dirList.clear();
            for (String path : paths) {
                File file = new File(path);
                final File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        final String name = child.getName();
                        if (child.isDirectory() && (TextUtils.equals(name, "DCIMA") || TextUtils.equals(name, "DCIMB"))) {
                            dirList.add(child);
                            if (TextUtils.equals(name, "DCIMA")) {
                                currentDir = child;
                                loadFilesFrom(child);
                                recyclerView.setAdapter(fileAdapter);
                            }
                        }
                    }
                }
            }
            dirAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs whether permission was granted; nothing is retried, so the user must start the
     * exit request again after a grant.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDev != null) {
                            Log.e(TAG, "onReceive: permission GOT!");
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + usbDev);
                    }
                }
            }
        }
    };

    /**
     * The answer arrives as the com.example.USB_PERMISSION broadcast, which usbReceiver handles.
     */
    private void requestUsbPermission() {
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Picks the attached device with class 239 and subclass 2, the last one in iteration order
     * when several match. With no match, usbDevice keeps its previous value.
     */
    public void findUsbDevice() {
        Log.e(TAG, "list: ");
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Set<String> keys = deviceList.keySet();
        for (String key : keys) {
            UsbDevice candidate = deviceList.get(key);
            Log.e("wo", "list: " + key + " " + candidate.toString());

            Log.e(TAG, "list: " + candidate.getDeviceName());
            int deviceClass = candidate.getDeviceClass();
            int deviceSubclass = candidate.getDeviceSubclass();
            if (deviceClass == 239 && deviceSubclass == 2) {
                usbDevice = candidate;
                Log.e(TAG, "list: " + usbDevice);
            }
        }
    }
    /**
     * Limits the automatic re-run of exit after a -1 result to one; each user-started exit sets it
     * back to 0.
     */
    int exitState = 0;//0 exiting 1 err
    /**
     * super is not called, so Back never closes the activity by itself; it only starts the exit
     * request.
     */
    @Override
    public void onBackPressed() {
        exitState = 0;
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udisk);
        radioGroup = (RadioGroup) findViewById(R.id.rg);
        videoRadio = (RadioButton) findViewById(R.id.rb_video);
        imageRadio = (RadioButton) findViewById(R.id.rb_pic);
        errorContainer = (LinearLayout) findViewById(R.id.container_error);
        loadingDialog = new ProgressDialog(UDiskActivity.this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.changeToU));
        loadingDialog.show();
        exitButton = (Button) findViewById(R.id.btn_exit_disk);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The PendingIntent and the filter use the same action string, so the permission answer
        // reaches usbReceiver.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.example.USB_PERMISSION"), 0);
        IntentFilter filter = new IntentFilter("com.example.USB_PERMISSION");
        registerReceiver(usbReceiver, filter);
        displayFiles = new ArrayList<>();
        dirList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rcv);
        // The device and connection are borrowed from MainActivity's static fields; onDestroy
        // leaves that connection open.
        usbDevice = MainActivity.usbDevice;
        usbConnection = MainActivity.usbDeviceConnection;
        //退出
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitState = 0;
                exit();
            }
        });

        // initRecycler must come before scanVolumes, which sets the adapters. The first scan runs
        // right away, and scheduleScan keeps trying while it finds nothing.
        initRecycler();

        scanVolumes();

        scheduleScan();

        //listener
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // currentDir stays null until a folder has been found or tapped, so switching
                // filters before then does nothing.
                if (currentDir != null) {
                    loadFilesFrom(currentDir);
                }
            }
        });
    }

    /**
     * Each tick rescans while dirList is empty. Once the tick value reaches 10, it closes the
     * loading dialog, shows the error view and calls scanSubscription's a(), though scanVolumes
     * still runs once more in that tick. When folders exist, each tick only dismisses the loading
     * dialog and does not rescan.
     */
    private void scheduleScan() {
        scanSubscription = c_2.a(1, TimeUnit.SECONDS, a.a.h.a_2.b())
                .a(a.a.a.b.a_2.a())
                .b(new a.a.d.d<Long>() {
                    @Override
                    public void a(Long tick) {
                        if (dirList.size() == 0) {
                            if (tick >= 10) {
                                loadingDialog.dismiss();
                                errorContainer.setVisibility(View.VISIBLE);
                                scanSubscription.a();
                            }
                            scanVolumes();
                        } else {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Unregisters the receiver registered in onCreate. It closes usbConnection only when it
     * differs from MainActivity's, and leaves that one to MainActivity.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        if (scanSubscription != null && !scanSubscription.f_()) {
            scanSubscription.a();
        }
        if (exitSubscription != null && !exitSubscription.f_()) {
            exitSubscription.a();
        }
        if (usbConnection != null && usbConnection != MainActivity.usbDeviceConnection) {
            usbConnection.close();
        }
        if (switchDialog != null) {
            if (switchDialog.isShowing()) {
                switchDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Hides the error view, shows the loading dialog again and starts a new scan chain, whose
     * handle replaces scanSubscription.
     */
    public void retry(View view) {
        errorContainer.setVisibility(View.GONE);
        loadingDialog.show();
        scheduleScan();
    }
}
