/*
 * Shows the live picture of a USB camera with class 239 and subclass 2 and sends control transfers
 * on interface 0 for the record, picture, lock, voice, mode, format and version buttons, plus a
 * file playback view. Once onAttach or applyFullscreen has picked the static usbDevice and asked
 * for permission, onConnect calls openCamera, which reopens the connection and camera and then
 * runs detectDeviceMode; its handshake sets altRegister and deviceType, which later commands read.
 * The static usbManager, usbDevice and usbDeviceConnection are shared by every helper, and each
 * helper claims interface 0 around a single transfer. A status read every two seconds keeps the
 * record image, lock box and card handling in step with the device. PlaybackEvent messages drive
 * playback: runPlaybackFlow copies a type's file list from the device into recordDao, and
 * startPlayback plays one entry while the playback buttons step through playbackFiles.
 */
package com.melbedex.edr;

import a.a.a.b.a_2;
import a.a.b.b;
import a.a.c_2;
import a.a.d.d;
import a.a.d.e;
import a.a.d_2;
import a.a.e_2;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jakewharton.rxbinding2.view.RxView;
import com.melbedex.edr.dialog.PlaybackDialog;
import com.melbedex.edr.greendao.UsbRecordDaoMaster;
import com.melbedex.edr.greendao.UsbRecordFileDao;
import com.melbedex.edr.usb.RecordMode;
import com.melbedex.edr.usb.UsbRecordFile;
import com.melbedex.edr.util.CrashHandler;
import com.melbedex.edr.util.PlaybackEvent;
import com.melbedex.edr.util.PrefKeys;
import com.melbedex.edr.util.SharedPrefsUtil;
import com.melbedex.edr.util.SoundPlayer;
import com.melbedex.edr.widget.SimpleUVCCameraTextureView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * As CameraDialog.CameraDialogParent it returns usbMonitor from getUSBMonitor, and onDialogResult
 * ignores what it is given.
 */
public class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent {

    /**
     * These are static, so they outlive this instance; onDestroy closes usbDeviceConnection and
     * sets it and usbDevice to null so that a later instance starts without a stale device.
     */
    public static UsbManager usbManager;
    /**
     * onAttach and applyFullscreen set this by scanning usbMonitor's list for class 239 with
     * subclass 2. When several devices match, the last one listed is kept; when none match, it
     * keeps its old value.
     */
    public static UsbDevice usbDevice;
    /**
     * Each helper opens this connection lazily when it is null, then claims and releases interface
     * 0 around every single transfer. openCamera closes and replaces it on each connect.
     */
    public static UsbDeviceConnection usbDeviceConnection;
    /**
     * requestStoragePermission asks for both with request code 1, and onCreate calls it only on
     * API 23 and above. Only the write permission is checked before asking.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * onCreate empties the table, runPlaybackFlow inserts one row per record read from the device,
     * startPlayback looks rows up by id and onMessageEvent loads them by fileType.
     */
    UsbRecordFileDao recordDao;
    /**
     * onBackPressed and the exit button replace this with a new PlaybackDialog for playbackMode.
     * Every use checks it and its getDialog() for null before touching the dialog.
     */
    PlaybackDialog playbackDialog;
    /**
     * Selects the play button's icon and the byte that button sends: 2 while true, 1 while false.
     * startPlayback and the play button set it, and the progress counter clears it when the
     * position passes playbackDuration.
     */
    boolean playing;


    /**
     * ButterKnife.bind in onCreate fills these bound fields, so they are null before that call.
     * The view fields further down are looked up by hand with findViewById.
     */
    @BindView(R.id.btn_playback_play)
    Button btnPlaybackPlay;
    @BindView(R.id.btn_play_prev)
    Button btnPlayPrev;
    @BindView(R.id.btn_play_next)
    Button btnPlayNext;
    @BindView(R.id.btn_exit_playback_mode)
    ImageButton btnExitPlaybackMode;
    @BindView(R.id.progress_pic)
    ProgressBar progressPic;
    @BindView(R.id.progress_video_play)
    ProgressBar progressVideoPlay;
    @BindView(R.id.text_total_length)
    TextView textTotalLength;
    @BindView(R.id.text_current_process)
    TextView textCurrentProcess;
    @BindView(R.id.container_playback_btns)
    PercentLinearLayout containerPlaybackBtns;
    /**
     * Its visibility is the playback flag: event action 1 sets it VISIBLE and exitPlaybackMode
     * sets it GONE. The animation listeners, dispatchTouchEvent, onBackPressed, onDisconnect,
     * onStop and the status read all branch on it.
     */
    @BindView(R.id.container_playback_mode_views)
    PercentRelativeLayout containerPlaybackModeViews;
    @BindView(R.id.text_playing_file_title)
    TextView textPlayingFileTitle;
    @BindView(R.id.container_normal_mode)
    PercentRelativeLayout containerNormalMode;
    @BindView(R.id.container_recording_flag)
    LinearLayout containerRecordingFlag;
    /**
     * initAnimationsAndTimer creates both listeners. The fade-in listener only makes its targets
     * visible at the start, while the fade-out listener also sets them GONE when the animation
     * ends.
     */
    private Animator.AnimatorListener fadeInListener;
    private Animator.AnimatorListener fadeOutListener;
    /**
     * Rebuilt with 10 000 ms or 300 ms values by dispatchTouchEvent and the playback buttons.
     * hideAction is passed to its b(...) to fade the controls out, and hideSubscription keeps what
     * that call returns.
     */
    private c_2<Long> hideTimer;
    private d<Long> hideAction;
    private b hideSubscription;
    /**
     * Created on a touch-up while the playback controls are visible. The prev, play and next
     * buttons call a() on it while f_() is false and go back to the 10 000 ms hide value.
     */
    private b touchSubscription;
    /**
     * True only between a touch-down that brought hidden playback controls back and the touch-up
     * that follows it. That touch-up then takes the 10 000 ms branch instead of the short one.
     */
    private boolean controlsHidden;

    /**
     * Guards uvcCamera. openCamera stores a new camera under it, releaseCamera clears it under it,
     * and onStart and onStop start and stop the preview under it.
     */
    private final Object cameraLock = new Object();

    private UVCCamera uvcCamera;
    private SimpleUVCCameraTextureView cameraView;
    /**
     * Wraps cameraView's SurfaceTexture. openCamera and releaseCamera each release the old surface
     * before they replace or drop it.
     */
    private Surface previewSurface;
    /**
     * openCamera asks the camera for 1280 by 720, trying format 1 first and then 0. Outside
     * fullscreen the view's aspect ratio is 1280 / 720, about 1.78.
     */
    private int previewHeight = 720;
    private int previewWidth = 1280;

    /**
     * Only onDestroy cancels and clears this; the other messages shown here each use a new Toast.
     */
    private Toast toast;
    /**
     * Saved under fullscreenFlagKey and read back in onCreate. applyFullscreen picks the icon and
     * aspect ratio from the old value and only flips the flag afterwards.
     */
    private boolean fullscreen;
    private FrameLayout contentMain;
    /**
     * onCreate sets this true, detectDeviceMode sets it true when it does not switch screens, and
     * applyFullscreen sets it false.
     */
    private boolean exitPending;
    private DrawerLayout drawerLayout;
    private ImageView btnRight;
    private ImageButton btnFullscreen;
    /**
     * Created in onCreate with deviceConnectListener, registered in onStart, unregistered in
     * onStop and destroyed in onDestroy.
     */
    private USBMonitor usbMonitor;
    private Button btnDisk;
    private CheckBox lockCheckBox;
    private Button btnPic;
    private Button btnVideo;
    private CheckBox voiceCheckBox;
    private ImageView imgVideo;
    private RelativeLayout btnMode;
    private RelativeLayout btnFormat;
    private RelativeLayout btnVersion;
    private LinearLayout containerButtons;
    /**
     * Shown once format command 14 has been sent. The two-second status read dismisses it when the
     * card status byte reads 1 again.
     */
    private ProgressDialog formatDialog;
    private GestureDetector gestureDetector;
    /**
     * True between onConnect and onDisconnect for a matching device. initDeviceHandshake opens
     * ErrorActivity only while this is true.
     */
    private boolean cameraConnected;
    /**
     * The status read sets this from byte 0; when it is 1, the blinking record image is shown.
     */
    private boolean videoOn;
    /**
     * Every status read sets this to (transfer result != -1). The status callbacks also require a
     * result length of 3 before they use the bytes.
     */
    private boolean cardPresent;
    /**
     * The file type of the current playback view, taken from the PlaybackEvent that entered it: 2
     * is handled as photos and any other value as video. The list dialog is reopened with it.
     */
    private int playbackMode = 0;
    /**
     * Created in onCreate and shared by the playback, disk-mode and exit flows, so each flow sets
     * the message before showing it.
     */
    ProgressDialog loadingDialog;

    /**
     * Holds the two-second status read started in setupClickListeners. onDestroy calls a() on it
     * unless f_() returns true.
     */
    private b statusSubscription;
    private b heartbeatSubscription;
    /**
     * runPlaybackFlow stores its chain here after calling a() on the previous one, so a new list
     * request takes the place of an older one.
     */
    b pollSubscription;
    /**
     * startProgressTimer calls stopProgressTimer before storing a new handle, so only one counter
     * is kept here at a time.
     */
    private b progressSubscription;
    b sequenceSubscription;

    /**
     * One flag each for file types 0, 1 and 2. A flag is set once that type's list has been read
     * from the device into recordDao, and later requests for that type reload from the database.
     * exitPlaybackMode clears all three.
     */
    private boolean sentMode0 = false;
    private boolean sentMode1 = false;
    private boolean sentMode2 = false;

    /**
     * Holds the recordDao rows of the current type in query order. prev and next move through them
     * with playbackIndex and wrap around at either end.
     */
    private List<UsbRecordFile> playbackFiles;
    private int playbackIndex;
    /**
     * openCamera resets this to 0, and it stays 0 until detectDeviceMode has read byte 23 for the
     * new connection. A reading of 2 gives 2 and any other reading gives 1; the disk button
     * branches on the result.
     */
    int deviceType = 0;
    /**
     * Counted in the units formatTime prints: the duration comes from the file's getTime(), and
     * each tick of the progress counter adds one to the position.
     */
    int playbackDuration = 0;
    int playbackPosition = 0;

    /**
     * applyFullscreen sets this before releasing the camera. The next onDisconnect then keeps the
     * current background and clears the flag instead of restoring the home picture.
     */
    private boolean skipDisconnectReset = false;

    /**
     * 握手返回 100 时为 true，命令使用另一组寄存器地址
     */
    private boolean altRegister = false;

    /**
     * Sends the request that RecordMode builds for cmd and altRegister, with val as the first
     * buffer byte, and returns buf[0] as a signed value. If the transfer leaves the buffer as it
     * was, the result is val itself, e.g. -1 for 0xFF. With no device or no permission it returns
     * -2 without any transfer. The controlTransfer status is not checked.
     */
    private int writeByteCommand(int cmd, byte val) {
        int result = -2;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            // RecordMode supplies the request type, request, value, index, buffer, length and
            // timeout. The same cmd gives a different request when altRegister is true.
            RecordMode recordMode = new RecordMode(cmd, altRegister);
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);

            byte[] buf = recordMode.getBuffer();
            // Replaces whatever RecordMode placed in the first byte; the handshake passes 0x00
            // with command 0x16 and 0xFF with command 0x0D.
            buf[0] = val;

            usbDeviceConnection.controlTransfer(recordMode.getRequestType(), recordMode.getRequest(), recordMode.getValue(),
                    recordMode.getIndex(), buf, recordMode.getLength(), recordMode.getTimeout());

            usbDeviceConnection.releaseInterface(usbInterface);
            // Read after the transfer, so a reply from the device replaces val. Byte values above
            // 127 come back negative.
            result = buf[0];
        }
        return result;
    }

    /**
     * 执行playback，播放视频或者图片
     * @param type 文件类型，2-图片
     * @param id 文件 id
     * @return 命令的返回结果
     */
    private int startPlayback(int type, long id){

        int result;

        // Type 2 sends a single play request and then waits 400 ms. Every other type takes the
        // longer video sequence in the else-branch.
        if(type == 2){
            // photo mode
            playing = true;
            btnPlaybackPlay.setBackgroundResource(R.drawable.ic_pause_white_48dp);

            // A missing row makes get(0) throw. The exception is printed, the title stays as it
            // was, and the device request below is still sent.
            try {
                List<UsbRecordFile> playingFileList = recordDao.queryBuilder().where(UsbRecordFileDao.Properties.id.eq(id)).list();
                UsbRecordFile playingFile = playingFileList.get(0);
                textPlayingFileTitle.setText(playingFile.getFileName());
            } catch (Exception e){
                e.printStackTrace();
            }

            if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                // The six-byte request is 0x05, the type, then the low 32 bits of id with the most
                // significant byte first. Example: type 2 and id 258 give 05 02 00 00 01 02.
                byte [] buffer = new byte[6];
                buffer[0] = 0x05;
                buffer[1] = (byte)(type & 0xff);
                byte[] bytes = toBigEndianBytes(id);
                buffer[2] = bytes[0];
                buffer[3] = bytes[1];
                buffer[4] = bytes[2];
                buffer[5] = bytes[3];

                UsbInterface usbInterface = usbDevice.getInterface(0);
                if (usbDeviceConnection == null) {
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                }
                usbDeviceConnection.claimInterface(usbInterface, true);
                // 0x21 makes this a host-to-device class request to the interface. Its value,
                // 0x0F00 or 0x5F00, is the one sendModeCommand, sendFlagCommand and sendSingleByte
                // write to and readFileCount and readCurrentRecord read from.
                result = usbDeviceConnection.controlTransfer(
                        0x21,
                        0x01,
                        altRegister ? 0x5F00 : 0x0F00,
                        1024,
                        buffer,
                        6,
                        0);
                usbDeviceConnection.releaseInterface(usbInterface);

                try {
                    // This sleep runs on whichever thread called startPlayback, including the prev
                    // and next click handlers, which call it directly.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 关闭回放对话框
                c_2.a(150, TimeUnit.MILLISECONDS)
                .a(a_2.a())
                .b(new d<Long>(){
                    @Override
                    public void a(Long time) {
                        // Checks again when the callback runs, so a dialog the user has already
                        // closed is left alone.
                        if (playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing()) {
                            playbackDialog.getDialog().dismiss();
                        }
                    }
                });

            } else {
                result = -2;
            }

        } else {
            // video mode
            playing = true;
            btnPlaybackPlay.setBackgroundResource(R.drawable.ic_pause_white_48dp);
            // Besides the title, this resets the progress view to the file's length and starts the
            // progress counter before any request is sent. The counter therefore runs even if the
            // device calls below fail.
            try {
                List<UsbRecordFile> playingFileList = recordDao.queryBuilder().where(UsbRecordFileDao.Properties.id.eq(id)).list();
                UsbRecordFile playingFile = playingFileList.get(0);
                textPlayingFileTitle.setText(playingFile.getFileName());
                if(type != 2){
                    playbackDuration = playingFile.getTime();
                    playbackPosition = 0;
                    // getTime() serves as the bar maximum and as the length text; 95 shows as
                    // 01:35.
                    progressVideoPlay.setMax(playingFile.getTime());
                    progressVideoPlay.setProgress(0);
                    textTotalLength.setText(formatTime(playingFile.getTime()));
                    textCurrentProcess.setText(formatTime(0));
                    startProgressTimer();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // 按次序发送指令
            sendSingleByte(0);

            // Reads status byte 24 every 50 ms until it is 0, giving up after 10 tries (about 500
            // ms). The play request below is sent either way.
            int cnt = 10;
            int playState = -1;
            while (playState != 0 && cnt > 0){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playState = readCommandByte(24);
                cnt--;
            }

            if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                // The same six-byte request as the photo branch: 0x05, the type and the id in
                // big-endian order.
                byte [] buffer = new byte[6];
                buffer[0] = 0x05;
                buffer[1] = (byte)(type & 0xff);
                byte[] bytes = toBigEndianBytes(id);
                buffer[2] = bytes[0];
                buffer[3] = bytes[1];
                buffer[4] = bytes[2];
                buffer[5] = bytes[3];

                UsbInterface usbInterface = usbDevice.getInterface(0);
                if (usbDeviceConnection == null) {
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                }
                usbDeviceConnection.claimInterface(usbInterface, true);
                result = usbDeviceConnection.controlTransfer(
                        0x21,
                        0x01,
                        altRegister ? 0x5F00 : 0x0F00,
                        1024,
                        buffer,
                        6,
                        0);
                usbDeviceConnection.releaseInterface(usbInterface);

                // A second wait for byte 24 to read 0, again with at most ten tries 50 ms apart.
                cnt = 10;
                playState = -1;
                while (playState != 0 && cnt > 0){
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    playState = readCommandByte(24);
                    cnt--;
                }

                // When both polls run out, this sleep brings the caller's wait to 10 × 50 + 10 ×
                // 50 + 200 = 1200 ms, plus transfer time, before the dialog step.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sends byte 1 after the play request: always for type 0, for type 1 only when the
                // transfer result is 0 or more, and never for other types.
                if(type == 0 || (type == 1 && result >= 0)){
                    sendSingleByte(1);
                }

                // Unlike the photo branch, the dismiss step is built here only while the dialog is
                // showing, and the callback checks again when it runs.
                if(playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing()){
                    // 关闭对话框
                    c_2.a(150, TimeUnit.MILLISECONDS)
                            .a(a_2.a())
                            .b(new d<Long>(){
                                @Override
                                public void a(Long time) {
                                    if (playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing()) {
                                        playbackDialog.getDialog().dismiss();
                                    }
                                }
                            });
                }

            } else {
                result = -2;
            }
        }

        // The play request's controlTransfer result, or -2 when the device or permission was
        // missing at the time.
        return result;
    }

    /**
     * 读取指定类型的文件列表并存入数据库
     * @param playbackType 回放文件类型
     */
    private void runPlaybackFlow(final int playbackType){
        // show loading progress
        playbackDialog.showProgress(true);

        // first cancel old subscription
        if(pollSubscription != null && !pollSubscription.f_()){
            // Called only when an older handle exists and f_() is false. A second list request
            // made during a running listing therefore replaces the first chain.
            pollSubscription.a();
        }

        // send the mode command, read the file count, then send the flag command
        pollSubscription = c_2.a(200, TimeUnit.MILLISECONDS)
                .b(a.a.h.a_2.c())
                .a(new e<Long, Integer>() {
                    @Override
                    public Integer a(Long updateTime) {
                        // Writes the two bytes 0x03 and playbackType. The next step ignores this
                        // result.
                        return sendModeCommand(playbackType);
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer mode) {
                        // readFileCount returns -1 when there is no device or permission, and the
                        // emitter below then loops zero times.
                        return readFileCount();
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer numResult) {
                        // A count of 0 is read one more time. A second 0, or any other value, is
                        // passed on unchanged.
                        if(numResult == 0){
                            // 为0时再读一次
                            return readFileCount();
                        } else {
                            return numResult;
                        }
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer flagResult) {
                        // Writes 0x04 and the type once the count is known. The count, not this
                        // transfer's result, is passed on.
                        sendFlagCommand(playbackType);
                        return flagResult;
                    }
                })
                .b(new d<Integer>() {
                    @Override
                    public void a(final Integer numResult) {
                        c_2.a(new e_2<Integer>() {
                            @Override
                            public void a(d_2<Integer> emitter) {
                                // Emits 0 up to numResult - 1 and then calls a() on the emitter: a
                                // count of 3 emits 0, 1 and 2, while a count of 0 or -1 emits
                                // nothing.
                                int counter = 0;
                                while(counter < numResult){
                                    emitter.a(Integer.valueOf(counter));
                                    counter++;
                                }
                                emitter.a();
                            }
                        }, a.a.a_2.BUFFER)
                                .a(new d<Throwable>() {
                                    @Override
                                    public void a(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                })
                                .a(new a.a.i.a_2() {

                                    // fileIndex is never sent to the device. Each value only
                                    // starts its own small chain with one readCurrentRecord
                                    // transfer, so N values mean N reads and up to N inserted
                                    // rows.
                                    public void readRecord(Integer fileIndex) {
                                        c_2.a("")
                                                .b(200, TimeUnit.MILLISECONDS)
                                                .a(new d<Throwable>() {
                                                    @Override
                                                    public void a(Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }
                                                })
                                                .b(new d<String>() {
                                                    @Override
                                                    public void a(String obj) {
                                                        UsbRecordFile record = readCurrentRecord();
                                                        // A failed read returns null and is skipped, so the
                                                        // table can end up with fewer rows than the count.
                                                        if(record != null){
                                                            recordDao.insert(record);
                                                        }
                                                    }
                                                });
                                    }

                                    @Override
                                    public void a(Throwable e) {

                                    }

                                    @Override
                                    public void a_(Object o) {
                                        readRecord((Integer) o);
                                    }

                                    @Override
                                    public void c_() {
                                        // Asks the dialog to show this type's stored rows and then
                                        // marks the type as read. The flag is set only while
                                        // playbackDialog is not null.
                                        c_2.a("")
                                            .a(a_2.a())
                                            .b(new d<String>(){
                                                @Override
                                                public void a(String obj) {
                                                if (playbackDialog != null) {
                                                    playbackDialog.loadRecords(playbackType);
                                                    if(playbackType == 0){
                                                        sentMode0 = true;
                                                    } else if(playbackType == 1){
                                                        sentMode1 = true;
                                                    } else if(playbackType == 2){
                                                        sentMode2 = true;
                                                    }
                                                }
                                                }
                                            });
                                    }
                                });
                    }
                });
    }

    /**
     * Compares the class name of the top activity in the most recent running task with
     * activityClassName. A null context, an empty name or an empty task list gives false.
     * detectDeviceMode uses this so UDiskActivity opens only while this activity is in front.
     */
    private boolean isActivityOnTop(final Context context, final String activityClassName) {
        if (context == null || TextUtils.isEmpty(activityClassName)) return false;

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo != null && taskInfo.size() > 0) {
            ComponentName componentName = taskInfo.get(0).topActivity;
            if (activityClassName.equals(componentName.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the low 32 bits of val, most significant byte first: 0x01020304 gives {1, 2, 3,
     * 4}, and 0x100000001 gives {0, 0, 0, 1}.
     */
    private byte[] toBigEndianBytes(long val){
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(val >> 24 & 0xff);
        bytes[1] = (byte)(val >> 16 & 0xff);
        bytes[2] = (byte)(val >> 8 & 0xff);
        bytes[3] = (byte)(val & 0xff);
        return bytes;
    }

    /**
     * Sends the request RecordMode builds for cmd with RecordMode's own buffer and returns the
     * controlTransfer result, or -2 with no device or permission. The command numbers come from
     * these callers: 0 and 1 from toggleRecording, 1 from both mode switches, 2 and 3 from the
     * voice box, 12 from the picture button, 14 after the format confirmation, 0x10 and 0x11 from
     * the lock box, and 5 to 8 from the mode dialog.
     */
    private int sendCommand(int cmd){
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            RecordMode recordMode = new RecordMode(cmd, altRegister);
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            result = usbDeviceConnection.controlTransfer(recordMode.getRequestType(),
                    recordMode.getRequest(), recordMode.getValue(),
                    recordMode.getIndex(), recordMode.getBuffer(),
                    recordMode.getLength(), recordMode.getTimeout());
            usbDeviceConnection.releaseInterface(usbInterface);
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * Switches the views back to normal mode at once. A chain sends byte 0, sleeps 500 ms and then
     * closes loadingDialog. Clearing the three sentMode flags makes the next list request of every
     * type read from the device again.
     */
    private void exitPlaybackMode(){

        // send exit command
        if(loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }

        // Other flows share this dialog and change its message, so the message is set again every
        // time.
        loadingDialog.setMessage(getString(R.string.text_exit_playback));
        loadingDialog.show();

        c_2.a("")
        .b(a.a.h.a_2.b())
        .b(200, TimeUnit.MILLISECONDS)
        .a(new d<Throwable>() {
            @Override
            public void a(Throwable throwable) {
                throwable.printStackTrace();
            }
        })
        .a(new e<String, String>() {
            @Override
            public String a(String obj) throws Exception {
                sendSingleByte(0);
                Thread.sleep(500);
                return "";
            }
        })
        .b(new d<String>() {
            @Override
            public void a(String obj) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });

        // switch views
        containerPlaybackModeViews.setVisibility(View.GONE);
        containerNormalMode.setVisibility(View.VISIBLE);
        containerRecordingFlag.setVisibility(View.VISIBLE);
        sentMode0 = false;
        sentMode1 = false;
        sentMode2 = false;
    }

    /**
     * Performs the same transfer as sendCommand; switchToPlayback and switchToUDisk use it to send
     * 0x0B when their status wait ends.
     */
    final int sendCommandRaw(int cmd){
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            RecordMode recordMode = new RecordMode(cmd, altRegister);
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            result = usbDeviceConnection.controlTransfer(recordMode.getRequestType(),
                    recordMode.getRequest(), recordMode.getValue(),
                    recordMode.getIndex(), recordMode.getBuffer(),
                    recordMode.getLength(), recordMode.getTimeout());
            usbDeviceConnection.releaseInterface(usbInterface);
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * 切换全屏或退出全屏，并重新连接摄像头
     */
    private void applyFullscreen() {

        // The camera is released before the aspect ratio changes. skipDisconnectReset makes the
        // next onDisconnect keep the current background.
        releaseCamera();
        exitPending = false;
        skipDisconnectReset = true;

        // Branches on the old value. True means leaving fullscreen, so the ratio goes back to 1280
        // / 720 ≈ 1.78. False means entering it, so the ratio becomes the content area's, e.g.
        // 2000 / 1000 = 2.0.
        if(fullscreen){
            // exit fullscreen
            btnFullscreen.setBackground(getResources().getDrawable(R.drawable.ic_fullscreen_black_24dp));
            cameraView.setAspectRatio((float)previewWidth / (float)previewHeight);
        } else {
            // fill the content area
            btnFullscreen.setBackground(getResources().getDrawable(R.drawable.ic_fullscreen_exit_black_24dp));
            cameraView.setAspectRatio((float)contentMain.getWidth() / (float)contentMain.getHeight());
        }

        fullscreen = !fullscreen;
        // Saved at once, so onCreate restores the same icon on the next launch.
        SharedPrefsUtil.put(this, PrefKeys.fullscreenFlagKey, fullscreen);

        c_2.b(100, TimeUnit.MILLISECONDS, a.a.h.a_2.c())
                .a(a_2.a())
                .b(new d<Long>() {
                    @Override
                    public void a(Long aLong) {
                        // request permission again to reopen the camera
                        boolean checkResult = false;

                        // Keeps the last listed device with class 239 and subclass 2. If none
                        // matches, the static usbDevice keeps its old value.
                        for (UsbDevice usbDevice : usbMonitor.getDeviceList()) {
                            if (usbDevice.getDeviceClass() == 239 && usbDevice.getDeviceSubclass() == 2) {
                                MainActivity.usbDevice = usbDevice;
                            }
                        }

                        // requestPermission is called once and then again while it returns true,
                        // at most three more times, so four calls at most.
                        checkResult = usbMonitor.requestPermission(MainActivity.usbDevice);

                        int waitTime = 0;
                        while (checkResult && waitTime < 3) {
                            checkResult = usbMonitor.requestPermission(MainActivity.usbDevice);
                            waitTime++;
                        }
                    }
                });
    }

    /**
     * Sends the RecordMode request for cmd and returns buffer byte 0 as a signed value: 0x80 to
     * 0xFF come back as -128 to -1, and -2 means no device or permission. The transfer status is
     * ignored. The bytes read in this class are 4, 9, 10, 23 and 24.
     */
    final int readCommandByte(int cmd) {
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            RecordMode recordMode = new RecordMode(cmd, altRegister);
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            byte[] buf = recordMode.getBuffer();
            usbDeviceConnection.controlTransfer(recordMode.getRequestType(), recordMode.getRequest(), recordMode.getValue(),
                    recordMode.getIndex(), buf, recordMode.getLength(), recordMode.getTimeout());
            usbDeviceConnection.releaseInterface(usbInterface);
            result = buf[0];
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * Asks only when write access is missing. Read access is requested along with it but never
     * checked separately.
     */
    private void requestStoragePermission() {
        int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            requestPermissions(storagePermissions, 1);
        }
    }

    /**
     * One-byte write to the same 0x0F00 or 0x5F00 value the playback requests use; this class
     * sends 0, 1 and 2. Returns the transfer result, or -2.
     */
    final int sendSingleByte(int value) {
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            byte[] buffer = new byte[]{(byte) value};
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            result = usbDeviceConnection.controlTransfer(0x21, 0x01, (altRegister ? 0x5F00 : 0x0F00), 1024, buffer, 1, 0);
            usbDeviceConnection.releaseInterface(usbInterface);
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * Each callback ignores devices that are not class 239 with subclass 2; onDettach and onCancel
     * do nothing.
     */
    final USBMonitor.OnDeviceConnectListener deviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {

            // An attach picks the device from usbMonitor's list instead of using the argument,
            // then runs the permission loop. The branches for one device and for several run the
            // same loop, and a count of 0 requests nothing.
            if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {

                boolean checkResult = false;

                int deviceCount = usbMonitor.getDeviceCount();
                if (deviceCount > 0) {
                    List<UsbDevice> deviceList = usbMonitor.getDeviceList();
                    for (UsbDevice usbDevice : deviceList) {
                        if (usbDevice.getDeviceClass() == 239 && usbDevice.getDeviceSubclass() == 2) {
                            MainActivity.usbDevice = usbDevice;
                        }
                    }
                }

                if (deviceCount == 1) {
                    checkResult = usbMonitor.requestPermission(MainActivity.usbDevice);
                    int waitTime = 0;
                    while (checkResult && waitTime < 3) {
                        checkResult = usbMonitor.requestPermission(MainActivity.usbDevice);
                        waitTime++;
                    }
                } else if(deviceCount > 1){
                    checkResult = usbMonitor.requestPermission(MainActivity.usbDevice);
                    int waitTime = 0;
                    while (checkResult && waitTime < 3) {
                        checkResult = usbMonitor.requestPermission(MainActivity.usbDevice);
                        waitTime++;
                    }
                }
            }

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {
                // Opens the camera for the static usbDevice picked earlier, not for the device
                // argument. releaseCamera first closes any camera left from an earlier connect.
                cameraConnected = true;
                c_2.b(0, TimeUnit.MILLISECONDS, a_2.a())
                .b(new d<Long>() {
                    @Override
                    public void a(Long o) {
                        containerNormalMode.setBackground(null);
                    }
                });
                // close last connection
                releaseCamera();

                // open new connection
                openCamera(usbDevice, ctrlBlock);
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {

                // Leaves playback when either the playback view or the list dialog is showing.
                if(containerPlaybackModeViews.getVisibility() == View.VISIBLE || (playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing())){
                    exitPlaybackMode();
                }

                c_2.b(0, TimeUnit.MILLISECONDS, a_2.a())
                .b(new d<Long>() {
                    @Override
                    public void a(Long o) {
                        // loadingDialog is closed here as well, so a mode switch that ends in a
                        // disconnect does not leave it on screen.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // One-shot: the first disconnect after applyFullscreen only clears the
                        // flag and keeps the background.
                        if(skipDisconnectReset){
                            skipDisconnectReset = false;
                        } else {
                            containerNormalMode.setBackgroundResource(R.mipmap.background_homepage);
                        }
                    }
                });

                // Cleared before the release, so a handshake still on its fifth failure does not
                // open ErrorActivity.
                cameraConnected = false;
                try {
                    releaseCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
        }

        @Override
        public void onCancel(UsbDevice device) {
        }
    };

    /**
     * called from OnDeviceConnectListener#onConnect
     * @param device UsbDevice
     * @param ctrlBlock UsbControlBlock
     */
    private void openCamera(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

        // Reset to 0 so the disk button shows the waiting toast until detectDeviceMode has run for
        // this connection.
        deviceType = 0;
        // The old static connection is closed and replaced, so every helper uses the connection
        // opened for this device from now on.
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
        }
        usbDeviceConnection = usbManager.openDevice(device);

        queueEvent(new Runnable() {
            @Override
            public void run() {

                final UVCCamera camera = new UVCCamera();
                // If open throws, the error is printed and setPreviewSize is still tried on the
                // same camera.
                try {
                    camera.open(ctrlBlock);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (previewSurface != null) {
                    previewSurface.release();
                    previewSurface = null;
                }

                // Tries 1280 by 720 in format 1 and then in format 0. If both throw
                // IllegalArgumentException, the camera is destroyed and the method returns, so
                // uvcCamera is not set and detectDeviceMode does not run for this connection.
                try {
                    camera.setPreviewSize(previewWidth, previewHeight, 1);
                } catch (final IllegalArgumentException e1) {
                    try {
                        // fall back to format 0
                        camera.setPreviewSize(previewWidth, previewHeight, 0);
                    } catch (final IllegalArgumentException e2) {
                        camera.destroy();
                        return;
                    }
                }

                // Without a SurfaceTexture the camera is still stored, but no preview display is
                // set and startPreview is not called here.
                final SurfaceTexture surfaceTexture = cameraView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    previewSurface = new Surface(surfaceTexture);
                    camera.setPreviewDisplay(previewSurface);
                    camera.startPreview();
                }
                synchronized (cameraLock) {
                    uvcCamera = camera;
                }

                // The handshake and type detection start only once a camera has been stored.
                detectDeviceMode();

            }
        }, 0);
    }

    /**
     * Must run after the views are found, because the listeners and hideAction use them; onCreate
     * calls it last.
     */
    private void initAnimationsAndTimer(){
        fadeInListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator anima) {
                if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
                    containerPlaybackBtns.setVisibility(View.VISIBLE);
                    btnExitPlaybackMode.setVisibility(View.VISIBLE);
                    textPlayingFileTitle.setVisibility(View.VISIBLE);
                } else {
                    containerButtons.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator anima) {

            }

            @Override
            public void onAnimationCancel(Animator anima) {

            }
        };

        fadeOutListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator anima) {
                if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
                    containerPlaybackBtns.setVisibility(View.VISIBLE);
                    btnExitPlaybackMode.setVisibility(View.VISIBLE);
                    textPlayingFileTitle.setVisibility(View.VISIBLE);
                } else {
                    containerButtons.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator anima) {
                if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
                    containerPlaybackBtns.setVisibility(View.GONE);
                    btnExitPlaybackMode.setVisibility(View.GONE);
                    textPlayingFileTitle.setVisibility(View.GONE);
                } else {
                    containerButtons.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator anima) {

            }
        };

        // The first hideTimer uses a 10-second value and gets hideAction at once.
        // dispatchTouchEvent repeats this on every touch-up.
        hideTimer = c_2.b(10, TimeUnit.SECONDS, a.a.h.a_2.c())
                .a(a_2.a());

        hideAction = new d<Long>() {
            @Override
            public void a(Long time) {
                animateControlsOut();
            }
        };

        hideSubscription = hideTimer.b(hideAction);
    }

    /**
     * Two-byte write of 0x03 and the low byte of mode to the shared 0x0F00 or 0x5F00 value.
     * Returns the transfer result, or -2.
     */
    private int sendModeCommand(int mode){
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x03;
            buffer[1] = (byte)mode;
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);

            result = usbDeviceConnection.controlTransfer(0x21, 0x01, (altRegister ? 0x5F00 : 0x0F00), 1024, buffer, 2, 0);
            usbDeviceConnection.releaseInterface(usbInterface);
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * Animates the playback button row in playback mode and the normal button row otherwise. In
     * playback mode the listener also shows the title and exit button, which are not animated.
     */
    private void animateControlsIn(){
        if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
            YoYo
                    .with(Techniques.FadeInUp)
                    .duration(700)
                    .withListener(fadeInListener)
                    .playOn(containerPlaybackBtns);
        } else {
            YoYo
                    .with(Techniques.FadeInUp)
                    .duration(700)
                    .withListener(fadeInListener)
                    .playOn(containerButtons);
        }
    }

    /**
     * Two-byte write of 0x04 and the low byte of flag to the shared value, sent after the file
     * count is read. Returns the transfer result, or -2.
     */
    private int sendFlagCommand(int flag){
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x04;
            buffer[1] = (byte)flag;
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);

            result = usbDeviceConnection.controlTransfer(0x21, 0x01, (altRegister ? 0x5F00 : 0x0F00), 1024, buffer, 2, 0);
            usbDeviceConnection.releaseInterface(usbInterface);
        } else {
            result = -2;
        }
        return result;
    }

    /**
     * Targets the same rows as animateControlsIn. In playback mode the listener also hides the
     * title and exit button once the 700 ms fade ends.
     */
    private void animateControlsOut(){
        if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
            YoYo
                    .with(Techniques.FadeOutDown)
                    .duration(700)
                    .withListener(fadeOutListener)
                    .playOn(containerPlaybackBtns);
        } else {
            YoYo
                    .with(Techniques.FadeOutDown)
                    .duration(700)
                    .withListener(fadeOutListener)
                    .playOn(containerButtons);
        }
    }

    /**
     * Splits the value into whole minutes and remaining seconds, each padded to two digits: 125
     * gives 02:05, 59 gives 00:59 and 6000 gives 100:00.
     */
    final String formatTime(int time){
        String hStr = String.valueOf(time / 60);
        String mStr = String.valueOf(time % 60);
        hStr = (hStr.length() == 1) ? "0" + hStr : hStr;
        mStr = (mStr.length() == 1) ? "0" + mStr : mStr;
        return hStr + ":" + mStr;
    }

    /**
     * Starts the status read and wires the buttons. It uses views found earlier in onCreate, so it
     * must run after them. The video, disk and format buttons each repeat the same three-byte
     * status read before they act.
     */
    private void setupClickListeners() {

        // 每2秒读取SD卡状态，更新UI状态
        statusSubscription = c_2.a(2000, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a_2.a()).b(new d<Long>() {
            // Each tick starts its own status read. The parity of tick picks the on or off record
            // image, so the icon alternates while byte 0 reads 1.
            @Override
            public void a(final Long tick) {
                c_2.a("")
                        .b(a.a.h.a_2.b())
                        .b(100, TimeUnit.MILLISECONDS)
                        .a(new d<Throwable>() {
                            @Override
                            public void a(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        })
                        .a(new e<String, byte[]>() {
                            @Override
                            public byte[] a(String obj) {
                                byte[] result;
                                // Without a device the result is the single byte -2, and the
                                // length check in the UI step then skips every update.
                                if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                    UsbInterface usbInterface = usbDevice.getInterface(0);
                                    if (usbDeviceConnection == null) {
                                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                                    }
                                    usbDeviceConnection.claimInterface(usbInterface, true);

                                    byte[] buf = new byte[3];
                                    // 0xA1 is a device-to-host class request, so the device fills
                                    // the three bytes: byte 0 drives the record image, byte 1 the
                                    // lock box and byte 2 the card handling.
                                    int cardStatus = usbDeviceConnection.controlTransfer(
                                            0xa1,
                                            0x81,
                                            (altRegister ? 0x5700 : 0x0700),
                                            1024,
                                            buf,
                                            3,
                                            0);
                                    // Only a result of exactly -1 clears the flag; other negative
                                    // results still set it.
                                    cardPresent = (cardStatus != -1);
                                    usbDeviceConnection.releaseInterface(usbInterface);
                                    result = buf;
                                } else {
                                    result = new byte[] {-2};
                                }
                                return result;
                            }
                        })
                        .a(a_2.a())
                        .a(new d<Throwable>() {
                            @Override
                            public void a(Throwable err) {
                                err.printStackTrace();
                            }
                        })
                        .b(new d<byte[]>() {
                            @Override
                            public void a(byte[] result) {
                                if (cardPresent && result.length == 3) {
                                    videoOn = result[0] == (byte) 0x01;

                                    if (videoOn) {
                                        imgVideo.setVisibility(View.VISIBLE);
                                        imgVideo.setImageResource((tick % 2 == 0) ? R.mipmap.image_video_on : R.mipmap.image_video_off);
                                    } else {
                                        imgVideo.setVisibility(View.GONE);
                                    }

                                    // A lock byte other than 0 or 1 leaves the box as it is.
                                    if (result[1] == (byte) 0x01) {
                                        lockCheckBox.setChecked(true);
                                    } else if (result[1] == (byte) 0x00) {
                                        lockCheckBox.setChecked(false);
                                    }

                                    // Card state 1 closes the format dialog. Any other state posts
                                    // PlaybackEvent(0) while playback is open, and onMessageEvent
                                    // turns that into exitPlaybackMode.
                                    if (result[2] == (byte) 0x01) {
                                        // card ready

                                        if (formatDialog != null && formatDialog.isShowing()) {
                                            formatDialog.dismiss();
                                        }
                                    } else {
                                        // card not ready: leave playback mode
                                        if (playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing()) {
                                            playbackDialog.getDialog().dismiss();

                                            PlaybackEvent playbackEvent = new PlaybackEvent(0);
                                            EventBus.getDefault().post(playbackEvent);
                                        } else if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
                                            PlaybackEvent playbackEvent = new PlaybackEvent(0);
                                            EventBus.getDefault().post(playbackEvent);
                                        }
                                    }
                                }
                            }
                        });
            }
        });

        // video button
        btnVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the same three status bytes first. Only card state 1 calls
                // toggleRecording; states 0, 2 and 3 each show their own toast, and other values
                // do nothing.
                c_2.a("")
                        .b(a.a.h.a_2.b())
                        .b(1000, TimeUnit.MILLISECONDS)
                        .a(new e<String, byte[]>() {
                            @Override
                            public byte[] a(String obj) {

                                byte[] result;
                                if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                    UsbInterface usbInterface = usbDevice.getInterface(0);
                                    if (usbDeviceConnection == null) {
                                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                                    }
                                    usbDeviceConnection.claimInterface(usbInterface, true);

                                    byte[] buf = new byte[3];
                                    int cardStatus = usbDeviceConnection.controlTransfer(
                                            0xa1,
                                            0x81,
                                            (altRegister ? 0x5700 : 0x0700),
                                            1024,
                                            buf,
                                            3,
                                            0);
                                    cardPresent = (cardStatus != -1);
                                    usbDeviceConnection.releaseInterface(usbInterface);
                                    result = buf;
                                } else {
                                    result = new byte[] {-2};
                                }
                                return result;
                            }
                        })
                    .a(a_2.a())
                    .a(new d<Throwable>() {
                    @Override
                    public void a(Throwable err) {
                    err.printStackTrace();
                        }
                    })
                    .b(new d<byte[]>() {
                    @Override
                    public void a(byte[] result) {
                        if(cardPresent && result.length == 3){
                           if (result[2] == (byte)1) {
                               // card ready
                               toggleRecording();
                           } else {
                               if(result[2] == (byte) 0){
                                   Toast.makeText(MainActivity.this, R.string.noCard, Toast.LENGTH_SHORT).show();
                               } else if(result[2] == (byte)2) {
                                   Toast.makeText(MainActivity.this, R.string.fullCard, Toast.LENGTH_SHORT).show();
                               }   else if(result[2] == (byte)3) {
                                   Toast.makeText(MainActivity.this, R.string.changeCard, Toast.LENGTH_SHORT).show();
                               }
                           }
                        }
                    }
                });

            }
        });

        // toggle fullscreen
        RxView.clicks(btnFullscreen).throttleFirst(2, TimeUnit.SECONDS).subscribe(new d<Object>() {
            @Override
            public void a(Object o) {
                // throttleFirst lets through only the first click in each two-second window, so
                // rapid taps start applyFullscreen only once in that window.
                applyFullscreen();
            }
        });


        // 拍照按钮
        RxView.clicks(btnPic).throttleFirst(1, TimeUnit.SECONDS).subscribe(new d<Object>() {
            @Override
            public void a(Object o) {
                // The sound and spinner follow command 12 whatever the transfer returned. The
                // success toast and hiding the spinner come in a later step built with 400 ms.
                c_2.a("")
                        .b(a.a.h.a_2.b())
                        .b(2, TimeUnit.SECONDS)
                        .a(new e<String, Integer>() {
                            @Override
                            public Integer a(String obj) {
                                return sendCommand(12);
                            }
                        })
                        .a(a_2.a())
                        .b(new d<Integer>() {
                            @Override
                            public void a(Integer obj) {
                                // 播放拍照音效，显示进度
                                SoundPlayer.play(1);
                                progressPic.setVisibility(View.VISIBLE);
                                // after 400ms
                                c_2.b(400, TimeUnit.MILLISECONDS, a.a.h.a_2.c())
                                        .a(a_2.a())
                                        .b(new d<Long>() {
                                            @Override
                                            public void a(Long time) {
                                                // 显示提示，完毕
                                                Toast toast = Toast.makeText(
                                                        MainActivity.this,
                                                        R.string.take_pic_success,
                                                        Toast.LENGTH_SHORT);
                                                toast.show();
                                                progressPic.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        });
            }
        });

        // disk button
        RxView.clicks(btnDisk).throttleFirst(2500, TimeUnit.MILLISECONDS).subscribe(new d<Object>() {
            @Override
            public void a(Object o) {
                // deviceType 2 opens playback and deviceType 1 switches to disk mode, both only
                // for card state 1 or 2. deviceType 0 means detection has not finished and only
                // shows a toast.
                if (deviceType == 2) {
                    c_2.a("")
                            .b(a.a.h.a_2.b())
                            .b(1000, TimeUnit.MILLISECONDS)
                            .a(new e<String, byte[]>() {
                                @Override
                                public byte[] a(String obj) {
                                    byte[] result;
                                    if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                        UsbInterface usbInterface = usbDevice.getInterface(0);
                                        if (usbDeviceConnection == null) {
                                            usbDeviceConnection = usbManager.openDevice(usbDevice);
                                        }
                                        usbDeviceConnection.claimInterface(usbInterface, true);

                                        byte[] buf = new byte[3];
                                        int cardStatus = usbDeviceConnection.controlTransfer(
                                                0xa1,
                                                0x81,
                                                (altRegister ? 0x5700 : 0x0700),
                                                1024,
                                                buf,
                                                3,
                                                0);
                                        cardPresent = (cardStatus != -1);
                                        usbDeviceConnection.releaseInterface(usbInterface);
                                        result = buf;
                                    } else {
                                        result = new byte[]{-2};
                                    }
                                    return result;
                                }
                            })
                            .a(a_2.a())
                            .a(new d<Throwable>() {
                                @Override
                                public void a(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            })
                            .b(new d<byte[]>() {
                                @Override
                                public void a(byte[] result) {
                                    if(cardPresent && result.length == 3){
                                        if(result[2] == (byte)1 || result[2] == (byte)2){
                                            // card ready or full
                                            switchToPlayback();
                                        } else {
                                            if(result[2] == (byte) 0){
                                                Toast.makeText(MainActivity.this, R.string.noCard, Toast.LENGTH_SHORT).show();
                                            } else if(result[2] == (byte)3) {
                                                Toast.makeText(MainActivity.this, R.string.changeCard, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }

                                }
                            });
                } else if(deviceType == 1){
                    // switch to disk mode
                    c_2.a("")
                        .b(a.a.h.a_2.b())
                        .b(1000, TimeUnit.MILLISECONDS)
                        .a(new e<String, byte[]>() {
                            @Override
                            public byte[] a(String obj) {
                                byte[] result;
                                if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                    UsbInterface usbInterface = usbDevice.getInterface(0);
                                    if (usbDeviceConnection == null) {
                                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                                    }
                                    usbDeviceConnection.claimInterface(usbInterface, true);

                                    byte[] buf = new byte[3];
                                    int cardStatus = usbDeviceConnection.controlTransfer(
                                            0xa1,
                                            0x81,
                                            (altRegister ? 0x5700 : 0x0700),
                                            1024,
                                            buf,
                                            3,
                                            0);
                                    cardPresent = (cardStatus != -1);
                                    usbDeviceConnection.releaseInterface(usbInterface);
                                    result = buf;
                                } else {
                                    result = new byte[]{-2};
                                }
                                return result;
                            }
                        })
                        .a(a_2.a())
                        .a(new d<Throwable>() {
                            @Override
                            public void a(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        })
                        .b(new d<byte[]>() {
                            @Override
                            public void a(byte[] result) {
                                if(cardPresent && result.length == 3){
                                    if(result[2] == (byte)1 || result[2] == (byte)2){
                                        // card ready or full
                                        switchToUDisk();
                                    } else {
                                        if(result[2] == (byte) 0){
                                            Toast.makeText(MainActivity.this, R.string.noCard, Toast.LENGTH_SHORT).show();
                                        } else if(result[2] == (byte)3) {
                                            Toast.makeText(MainActivity.this, R.string.changeCard, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        });

                } else if(deviceType == 0){
                    Toast.makeText(MainActivity.this, R.string.text_getting_type, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //  voice checkbox
        voiceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c_2.a("")
                        .b(a.a.h.a_2.b())
                        .b(2, TimeUnit.SECONDS)
                        .a(new e<String, Integer>() {
                            @Override
                            public Integer a(String obj) {
                                // Sends 2 when the box is now checked and 3 when it is not. The
                                // result is ignored; the box is only read back from the device
                                // during the handshake.
                                return sendCommand(voiceCheckBox.isChecked() ? 2 : 3);
                            }
                        })
                        .a(a_2.a())
                        .b(new d<Integer>() {
                            @Override
                            public void a(Integer obj) {
                            }
                        });
            }
        });

        // file lock checkbox
        lockCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 0x10 or 0x11 only while the record image is shown. Otherwise it undoes the
                // click by flipping the box back.
                if(imgVideo.getVisibility() == View.VISIBLE){
                    c_2.a("")
                            .b(a.a.h.a_2.b())
                            .b(2, TimeUnit.SECONDS)
                            .a(new e<String, Integer>() {
                                @Override
                                public Integer a(String obj) {
                                    return sendCommand(lockCheckBox.isChecked() ? 0x10 : 0x11);
                                }
                            })
                            .a(a_2.a())
                            .b(new d<Integer>() {
                                @Override
                                public void a(Integer obj) {
                                }
                            });
                } else {
                    lockCheckBox.setChecked(!lockCheckBox.isChecked());
                }
            }
        });

        // format dialogs
        formatDialog = new ProgressDialog(MainActivity.this);
        // Built once and reused each time a format starts; the status read is what dismisses it.
        formatDialog.setCancelable(false);
        formatDialog.setMessage(getString(R.string.formatU));

        // on format
        btnFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm, then check card status before formatting
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                final View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_format, null);
                Button btnY = (Button) view.findViewById(R.id.btnY);
                Button btnN = (Button) view.findViewById(R.id.btnN);
                dialog.setView(view);
                final AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                btnY.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After confirming, the card state is read. State 1 or 2 sends command 14
                        // and shows formatDialog, which stays up until the status read sees state
                        // 1; states 0 and 3 show toasts.
                        alertDialog.dismiss();

                        c_2.a("")
                            .b(a.a.h.a_2.b())
                            .b(1000, TimeUnit.MILLISECONDS)
                            .a(new e<String, byte[]>() {
                                @Override
                                public byte[] a(String obj) {
                                    byte[] result;
                                    if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                        UsbInterface usbInterface = usbDevice.getInterface(0);
                                        if (usbDeviceConnection == null) {
                                            usbDeviceConnection = usbManager.openDevice(usbDevice);
                                        }
                                        usbDeviceConnection.claimInterface(usbInterface, true);

                                        byte[] buf = new byte[3];
                                        int cardStatus = usbDeviceConnection.controlTransfer(
                                                0xa1,
                                                0x81,
                                                (altRegister ? 0x5700 : 0x0700),
                                                1024,
                                                buf,
                                                3,
                                                0);
                                        cardPresent = (cardStatus != -1);
                                        usbDeviceConnection.releaseInterface(usbInterface);
                                        result = buf;
                                    } else {
                                        result = new byte[]{-2};
                                    }
                                    return result;
                                }
                            })
                            .a(a_2.a())
                            .a(new d<Throwable>() {
                                @Override
                                public void a(Throwable err) {
                                    err.printStackTrace();
                                }
                            })
                            .b(new d<byte[]>() {
                                @Override
                                public void a(byte[] result) {
                                    if(cardPresent && result.length == 3) {
                                        boolean cardReady = false;
                                        // Together with the next line, this is true for state 1 or
                                        // state 2.
                                        cardReady |= result[2] == (byte)1;
                                        cardReady |= result[2] == (byte)2;

                                        if (cardReady) {
                                            // card ready
                                            c_2.a("")
                                                    .b(a.a.h.a_2.b())
                                                    .b(5, TimeUnit.SECONDS)
                                                    .a(new e<String, Integer>() {
                                                        @Override
                                                        public Integer a(String obj) {
                                                            return sendCommand(14);
                                                        }
                                                    })
                                                    .a(a_2.a())
                                                    .b(new d<Integer>() {
                                                        @Override
                                                        public void a(Integer obj) {
                                                            formatDialog.show();
                                                        }
                                                    });
                                        } else {
                                            if(result[2] == (byte) 0){
                                                Toast.makeText(MainActivity.this, R.string.noCard, Toast.LENGTH_SHORT).show();
                                            } else if(result[2] == (byte)3) {
                                                Toast.makeText(MainActivity.this, R.string.changeCard, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            });
                    }
                });
                btnN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // on check version
        btnVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // show version dialog
                c_2.a("")
                        .b(a.a.h.a_2.b())
                        .a(new e<String, String>() {
                            @Override
                            public String a(String obj) {
                                // Stays empty without a device or permission, so the dialog then
                                // shows an empty device version.
                                String r = "";
                                if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                    UsbInterface usbInterface = usbDevice.getInterface(0);
                                    if (usbDeviceConnection == null) {
                                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                                    }
                                    usbDeviceConnection.claimInterface(usbInterface, true);
                                    byte[] buf = new byte[40];
                                    usbDeviceConnection.controlTransfer(
                                            0xA1,
                                            0x81,
                                            (altRegister ? 0x5900 : 0x0900),
                                            1024,
                                            buf,
                                            40,
                                            0);
                                    usbDeviceConnection.releaseInterface(usbInterface);
                                    StringBuilder buffer = new StringBuilder();

                                    // Reads 40 bytes from 0x0900 or 0x5900, drops every zero byte
                                    // and turns each other byte into a character from 0 to 255.
                                    for (byte value : buf) {
                                        if (value != 0) {
                                            int i = value & 0xFF;
                                            buffer.append((char) i);
                                        }
                                    }
                                    r = buffer.toString();
                                }
                                return r;
                            }
                        })
                        .a(a_2.a())
                        .b(new d<String>() {
                            @Override
                            public void a(String obj) {
                                // display version info to users
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                View messageView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_version, null);
                                TextView txtVersionApp = (TextView) messageView.findViewById(R.id.text_app_version);
                                TextView txtVesionDev = (TextView) messageView.findViewById(R.id.text_device_version);
                                txtVesionDev.setText(obj);
                                // getAppVersion returns null if the package lookup throws.
                                txtVersionApp.setText(getAppVersion());
                                dialog.setView(messageView);
                                dialog.setTitle(getString(R.string.version));
                                dialog.create().show();
                            }
                        });
            }
        });

        // on switch mode
        btnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show mode selection dialog
                c_2.a("")
                        .b(a.a.h.a_2.b())
                        .a(new e<String, Integer>() {
                            @Override
                            public Integer a(String obj) {
                                return readCommandByte(9);
                            }
                        })
                        .b(new d<Integer>() {
                            @Override
                            public void a(final Integer readResult) {
                                // Byte 9 picks which radio button is checked, so it must be 0 to
                                // 3. A negative reading, including -2 for a missing device, shows
                                // no dialog.
                                if (readResult >= 0) {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                    View messageView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_lmd, null);
                                    dialog.setView(messageView);
                                    final int[] buttonIds = new int[]{R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3};
                                    final int[] modes = new int[]{5, 6, 7, 8};
                                    // runs on a background thread, so it needs its own looper
                                    Looper.prepare();
                                    final AlertDialog alertDialog = dialog.create();
                                    alertDialog.show();
                                    final RadioGroup rg = (RadioGroup) messageView.findViewById(R.id.rg);
                                    // Four buttons map to the commands in modes: choosing button i
                                    // sends modes[i], so the third button sends 7.
                                    rg.check(buttonIds[readResult]);
                                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                                            for (int i = 0; i < buttonIds.length; i++) {
                                                if (buttonIds[i] == checkedId) {
                                                    final int finalI = i;
                                                    c_2.a(Integer.valueOf(i))
                                                            .b(a.a.h.a_2.b())
                                                            .b(5, TimeUnit.SECONDS)
                                                            .a(new e<Integer, Integer>() {
                                                                @Override
                                                                public Integer a(Integer obj) {
                                                                    // The dialog closes only after this send returns,
                                                                    // whatever its result.
                                                                    return sendCommand(modes[finalI]);
                                                                }
                                                            })
                                                            .a(a_2.a())
                                                            .b(new d<Integer>() {
                                                                @Override
                                                                public void a(Integer obj) {
                                                                    alertDialog.dismiss();
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                    });
                                    // Looper.loop does not return until its looper quits, so this
                                    // callback stays here while the dialog is open.
                                    Looper.loop();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Shows loadingDialog, sends command 1, waits for the first status byte to stop reading 1,
     * then sends 0x0B. On success the callback opens playback; a negative result starts over while
     * the device is still there.
     */
    private void switchToPlayback(){

        // 显示加载框，切换到回放模式
        loadingDialog.setMessage(getString(R.string.changeToPlayBack));
        loadingDialog.show();

        c_2.a("")
                .b(a.a.h.a_2.c())
                .b(1, TimeUnit.SECONDS)
                .a(new e<String, Integer>() {
                    @Override
                    public Integer a(String str) {
                    // The result of command 1 is never checked; the next step replaces it with the
                    // status reading.
                    return sendCommand(0x01);
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer readResult) {
                        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                            UsbInterface usbInterface = usbDevice.getInterface(0);
                            if (usbDeviceConnection == null) {
                                usbDeviceConnection = usbManager.openDevice(usbDevice);
                            }
                            usbDeviceConnection.claimInterface(usbInterface, true);

                            byte[] buf = new byte[2];
                            int cardStatus = usbDeviceConnection.controlTransfer(
                                    0xa1,
                                    0x81,
                                    (altRegister ? 0x5700 : 0x0700),
                                    1024,
                                    buf,
                                    2,
                                    0);
                            cardPresent = (cardStatus != -1);
                            usbDeviceConnection.releaseInterface(usbInterface);
                            // Maps a first byte of 1 to 0 and any other value to 1; without a
                            // device the step returns -1. Only the first of the two bytes is used.
                            return buf[0] == (byte)1 ? 0 : 1;
                        } else {
                            return -1;
                        }
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer readResult) throws InterruptedException {
                        Thread.sleep(100);
                        int loopCount = 0;
                        // Reads again once a second, at most three times. The loop ends only with
                        // readResult 1 or loopCount 3, and the next line then sends 0x0B. Example:
                        // a first byte of 1, then 1 and 0 in the loop, ends after two loop reads,
                        // about 2.1 s including the 100 ms sleep. Without a device the loop sleeps
                        // three times and the send returns -2.
                        while (readResult != 1 && loopCount < 3){
                            loopCount++;
                            Thread.sleep(1000);
                            if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                UsbInterface usbInterface = usbDevice.getInterface(0);
                                if (usbDeviceConnection == null) {
                                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                                }
                                usbDeviceConnection.claimInterface(usbInterface, true);
                                byte[] buf = new byte[2];
                                int cardStatus = usbDeviceConnection.controlTransfer(
                                        0xa1,
                                        0x81,
                                        (altRegister ? 0x5700 : 0x0700),
                                        1024,
                                        buf,
                                        2,
                                        0);
                                cardPresent = (cardStatus != -1);
                                usbDeviceConnection.releaseInterface(usbInterface);
                                readResult = buf[0] == (byte)1 ? 0 : 1;
                            }
                        }
                        return readResult == 1 || loopCount == 3 ? sendCommandRaw(0x0B) : -2;
                    }
                })
                .a(a_2.a())
                .b(new d<Integer>() {
                    @Override
                    public void a(Integer i) {
                        // On success the camera is reconnected through applyFullscreen. A negative
                        // result starts the whole switch again while the device is there with
                        // permission; without it the dialog is closed.
                        if(i >= 0){
                            // dismiss the dialog
                            if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        applyFullscreen();
                        new PlaybackListOpener(MainActivity.this).a(i);
                    } else if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                        // retry the process
                        switchToPlayback();
                    } else if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    }
                });
    }

    /**
     * Uses the same command 1, status wait and 0x0B as switchToPlayback. On success it keeps
     * loadingDialog up, and detectDeviceMode dismisses it before opening UDiskActivity. A negative
     * result closes the dialog without a retry.
     */
    private void switchToUDisk(){

        // 显示加载框，切换到U盘模式
        loadingDialog.setMessage(getString(R.string.changeToU));
        loadingDialog.show();

        c_2.a("")
                .b(a.a.h.a_2.c())
                .b(1, TimeUnit.SECONDS)
                .a(new e<String, Integer>() {
                    @Override
                    public Integer a(String str) {
                    return sendCommand(0x01);
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer readResult) {
                        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                            UsbInterface usbInterface = usbDevice.getInterface(0);
                            if (usbDeviceConnection == null) {
                                usbDeviceConnection = usbManager.openDevice(usbDevice);
                            }
                            usbDeviceConnection.claimInterface(usbInterface, true);

                            byte[] buf = new byte[2];
                            int cardStatus = usbDeviceConnection.controlTransfer(
                                    0xa1,
                                    0x81,
                                    (altRegister ? 0x5700 : 0x0700),
                                    1024,
                                    buf,
                                    2,
                                    0);
                            cardPresent = (cardStatus != -1);
                            usbDeviceConnection.releaseInterface(usbInterface);
                            return buf[0] == (byte)1 ? 0 : 1;
                        } else {
                            return -1;
                        }
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer readResult) throws InterruptedException {
                        Thread.sleep(100);
                        int loopCount = 0;
                        while (readResult != 1 && loopCount < 3){
                            loopCount++;
                            Thread.sleep(1000);
                            if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                                UsbInterface usbInterface = usbDevice.getInterface(0);
                                if (usbDeviceConnection == null) {
                                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                                }
                                usbDeviceConnection.claimInterface(usbInterface, true);
                                byte[] buf = new byte[2];
                                int cardStatus = usbDeviceConnection.controlTransfer(
                                        0xa1,
                                        0x81,
                                        (altRegister ? 0x5700 : 0x0700),
                                        1024,
                                        buf,
                                        2,
                                        0);
                                cardPresent = (cardStatus != -1);
                                usbDeviceConnection.releaseInterface(usbInterface);
                                readResult = buf[0] == (byte)1 ? 0 : 1;
                            }
                        }
                        return readResult == 1 || loopCount == 3 ? sendCommandRaw(0x0B) : -2;
                    }
                })
                .a(a_2.a())
                .b(new d<Integer>() {
                    @Override
                    public void a(Integer i) {
                        // Shows the dialog again with the disk-mode message if something closed it
                        // while the chain ran.
                        if(i >= 0){
                            if (!loadingDialog.isShowing()) {
                            loadingDialog.setMessage(getString(R.string.changeToU));
                            loadingDialog.show();
                        }
                    } else {
                        // dismiss the dialog
                            if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    }
                });
    }

    private void toggleRecording(){
        /*
          单击后sd卡状态正常就更改录制状态为录制中或者停止录制
         */
        c_2.a("")
                .b(a.a.h.a_2.b())
                .b(5, TimeUnit.SECONDS)
                .a(new e<String, Integer>() {
                    @Override
                    public Integer a(String obj) {
                        return readCommandByte(4);
                    }
                })
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(Integer readResult) {
                        // Byte 4 equal to 0 sends command 0; any other reading, including -2 for a
                        // missing device, sends command 1, and with no device that send also
                        // returns -2.
                        return readResult == 0 ? sendCommand(0) : sendCommand(1);
                    }
                })
                .a(a_2.a())
                .b(new d<Integer>() {
                    @Override
                    public void a(Integer sendResult) {
                }
            });
    }

    /**
     * 握手并检测设备类型
     */
    private void detectDeviceMode(){
        // Runs the handshake first, so altRegister is already set when byte 10, the mode, and byte
        // 23, the type, are read.
        c_2.a("").b(a.a.h.a_2.b()).b(2000, TimeUnit.MILLISECONDS)
                .a(new e<String, String>() {
                    @Override
                    public String a(String str) {
                        initDeviceHandshake();
                        return "";
                    }
                })
                .a(new e<String, Integer>() {
                    @Override
                    public Integer a(String str) {
                    return readCommandByte(10);
                }})
                .a(a_2.a())
                .a(new d<Throwable>() {
                    @Override
                    public void a(Throwable err) {
                    err.printStackTrace();
                }})
                .a(new e<Integer, Integer>() {
                    @Override
                    public Integer a(final Integer deviceMode) {
                        // 读取设备类型
                        if(readCommandByte(23) == 2){
                            // Only a byte 23 reading of 2 gives deviceType 2. Every other value,
                            // including -2 for no device, gives 1.
                            deviceType = 2;
                        } else {
                            deviceType = 1;
                        }
                        return deviceMode;
                    }
                })
                .b(new d<Integer>() {
                    @Override
                    public void a(Integer deviceMode) {
                    // Type 1 in mode 1 moves to UDiskActivity, but only while this activity is on
                    // top. Type 2 in mode 1 leaves playback. Every other case only sets
                    // exitPending.
                    if (deviceType == 1) {
                        if (isActivityOnTop(MainActivity.this, "com.melbedex.edr.MainActivity") && deviceMode == 1) {
                            // device is in disk mode
                            releaseCamera();
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            Intent intent = new Intent(MainActivity.this, UDiskActivity.class);
                            startActivity(intent);
                        } else if (!exitPending) {
                            exitPending = true;
                        }
                    } else if (deviceType == 2) {
                        if (deviceMode == 1) {
                            // exit from playback
                            exitPlaybackMode();
                        } else if (!exitPending) {
                            exitPending = true;
                        }
                    }
                    }});
    }

    /**
     * Up to five tries: write the bytes 0x46 and 0x64 with value 0, wait 200 ms, then read back
     * with command 0x16. A reply equal to either byte ends the loop. altRegister is then saved
     * under newDeviceFlagKey before the voice setting is read and the clock is written with it.
     */
    private void initDeviceHandshake() {
        int i = 0;
        while (i < 5) {
            if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                UsbInterface usbInterface = usbDevice.getInterface(0);
                if (usbDeviceConnection == null) {
                    usbDeviceConnection = usbManager.openDevice(usbDevice);
                }
                usbDeviceConnection.claimInterface(usbInterface, true);

                final byte[] buffer = new byte[2];
                buffer[0] = (byte) 0x46;
                buffer[1] = (byte) 0x64;
                // Value 0 is used whatever altRegister holds, because this exchange is what sets
                // it.
                usbDeviceConnection.controlTransfer(0x21, 0x01, 0x00, 1024, buffer, 2, 0);
                usbDeviceConnection.releaseInterface(usbInterface);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int resultVal = writeByteCommand(0x16, (byte) 0x00);
                i++;

                // A reply of 0x46 gives altRegister false and 0x64 gives true. Any other reply
                // fails the try, including the 0x00 that was sent in if the buffer comes back
                // unchanged.
                if (resultVal == (byte) 0x46 || resultVal == (byte) 0x64) {
                    altRegister = resultVal == (byte) 0x64;
                    SharedPrefsUtil.put(MainActivity.this, PrefKeys.newDeviceFlagKey, altRegister);
                    c_2.a("").b(a.a.h.a_2.b()).b(5, TimeUnit.SECONDS)
                            .a(new e<String, Integer>() {
                                @Override
                                public Integer a(String str) {
                                return writeByteCommand(0x0D, (byte) 0xFF);
                            }})
                            .a(a_2.a()).b(new d<Integer>() {
                                @Override
                                public void a(Integer result) {
                                    // 0 checks the voice box and 1 clears it. Any other reply
                                    // leaves it alone, such as -1 when the 0xFF sent in comes back
                                    // unchanged.
                                    if (result == 0) {
                                        voiceCheckBox.setChecked(true);
                                        } else if (result == 1) {
                                            voiceCheckBox.setChecked(false);
                                        }
                                    }
                                });
                    syncDeviceTime();
                    // Setting i to 5 ends the loop after the first success.
                    i = 5;
                } else {

                    if(cameraConnected){
                        // ErrorActivity opens, and this activity finishes, only when the fifth try
                        // fails while the camera is still connected. A failure while disconnected
                        // just ends the loop.
                        if (i >= 5) {
                            // device error, shut down the application
                            Intent intent = new Intent(this, ErrorActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            } else {
                // count the attempt so a lost device does not spin forever
                i++;
            }
        }
    }

    /**
     * Writes the phone's clock to 0x0C00 or 0x5C00 five times, 200 ms apart, as six bytes:
     * two-digit year, month, day, hour, minute and second, each parsed from the formatted string,
     * so 09:05:30 ends in 9, 5, 30. Only the handshake calls it, after a matching reply.
     */
    private void syncDeviceTime() {
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            byte[] buf = new byte[6];
            long time = System.currentTimeMillis();
            // The formatter uses the phone's default time zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yy MM dd HH mm ss");
            String str = formatter.format(time);
            String[] times = str.split(" ");
            for (int j = 0; j < buf.length; j++) {
                buf[j] = (byte) (Integer.parseInt(times[j]) & 0xFF);
            }
            usbDeviceConnection.controlTransfer(0x21, 0x01, (altRegister ? 0x5C00 : 0x0C00),
                    1024, buf, 6, 0);
            usbDeviceConnection.releaseInterface(usbInterface);
        }
    }

    /**
     * Unregisters from EventBus first, then releases the camera and the monitor. It calls a() on
     * the status, heartbeat, sequence and progress handles unless f_() is true, and finally clears
     * the static device and connection.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        releaseCamera();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
        cameraView = null;
        if(statusSubscription != null && !statusSubscription.f_()){
            statusSubscription.a();
        }
        if(heartbeatSubscription != null && !heartbeatSubscription.f_()){
            heartbeatSubscription.a();
        }
        if(sequenceSubscription != null && !sequenceSubscription.f_()){
            sequenceSubscription.a();
        }
        if(progressSubscription != null && !progressSubscription.f_()){
            progressSubscription.a();
        }
        usbDevice = null;
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
        }
        usbDeviceConnection = null;
        super.onDestroy();
    }

    /**
     * Holds both this object's monitor and cameraLock. It removes the callbacks, closes and
     * destroys the camera, prints any error but still sets uvcCamera to null, then releases the
     * preview surface. With nothing open it does nothing.
     */
    private synchronized void releaseCamera() {
        synchronized (cameraLock) {
            if (uvcCamera != null) {

                try {
                    uvcCamera.setStatusCallback(null);
                    uvcCamera.setButtonCallback(null);

                    uvcCamera.close();
                    uvcCamera.destroy();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                uvcCamera = null;

            }
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
        }
    }

    /**
     * Returns this package's versionName, or null if the lookup throws.
     */
    private String getAppVersion(){
        String version = null;
        try {
            String pkName = this.getPackageName();
            version = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Stops any running counter first, so ticks never double up. Each tick shows playbackPosition
     * and then adds one. For a length of 3 the ticks show 0, 1, 2 and 3; after that the position
     * is 4 > 3, so the counter stops and the play icon returns.
     */
    private void startProgressTimer(){
        stopProgressTimer();
        progressSubscription = c_2.a(1, TimeUnit.SECONDS, a.a.h.a_2.c())
                .a(a_2.a()).b(new d<Long>() {
            @Override
            public void a(Long tick) {
                progressVideoPlay.setProgress(playbackPosition);
                textCurrentProcess.setText(formatTime(playbackPosition));
                playbackPosition++;
                if(playbackPosition > playbackDuration){
                    stopProgressTimer();
                    playing = false;
                    btnPlaybackPlay.setBackgroundResource(R.drawable.ic_play_arrow_white_48dp);
                }
            }
        });
    }

    /**
     * Calls a() on the current handle unless it is null or f_() is already true; the handle itself
     * is kept.
     */
    final void stopProgressTimer(){
        if(progressSubscription != null && !progressSubscription.f_()){
            progressSubscription.a();
        }
    }

    /**
     * 读取回放文件数量
     * @return 文件数量，如果读取失败那么返回 -1
     */
    private int readFileCount(){
        int result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            byte[] buf = new byte[2];
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            // Reads two bytes from the same value that the playback writes go to.
            usbDeviceConnection.controlTransfer(
                    0xa1,
                    0x81,
                    (altRegister ? 0x5F00 : 0x0F00),
                    1024,
                    buf,
                    2,
                    0);
            usbDeviceConnection.releaseInterface(usbInterface);
            // Combines the two bytes as buf[0] × 16 + buf[1] using their signed values, so 2 and 5
            // give 37. -1 comes only from a missing device or permission.
            result = buf[0] * 16 + buf[1];
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Reads one 20-byte record: bytes 0 to 3 hold the index in little-endian order, byte 4 the
     * time, byte 5 the type and bytes 6 to 17 a 12-character title; bytes 18 and 19 are unused. A
     * negative transfer result or a missing device gives null. startPlayback sends ids the other
     * way round, most significant byte first.
     */
    private UsbRecordFile readCurrentRecord(){
        UsbRecordFile result;
        if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
            byte[] buf = new byte[20];
            UsbInterface usbInterface = usbDevice.getInterface(0);
            if (usbDeviceConnection == null) {
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            }
            usbDeviceConnection.claimInterface(usbInterface, true);
            int status = usbDeviceConnection.controlTransfer(
                    0xa1,
                    0x81,
                    (altRegister ? 0x5F00 : 0x0F00),
                    1024,
                    buf,
                    20,
                    0);
            usbDeviceConnection.releaseInterface(usbInterface);
            if(status < 0){
                result = null;
            } else {
                // Example: index bytes 10 27 00 00 give 0x2710 = 10000. The cast on byte 3 keeps
                // the value positive, so ff ff ff ff gives 4294967295.
                long index = (buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8) + ((buf[2] & 0xFF) << 16) + ((long)(buf[3] & 0xFF) << 24);
                // Kept as a signed byte, so 0xC8 reads as -56.
                byte time = buf[4];
                int type = buf[5] & 0xFF;
                StringBuilder builder = new StringBuilder();
                // Each byte becomes a character, zeros included, so a short title keeps its
                // trailing zero characters.
                for(int i = 6; i < 18; i++){
                    builder.append((char)(buf[i] & 0xFF));
                }
                String title = builder.toString();
                result = new UsbRecordFile(index, type, time, title);
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Initialises CrashHandler with the application context and makes it the handler for uncaught
     * exceptions on any thread without one of its own.
     */
    protected void setupCrashHandler() {
        final CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /**
     * Each touch first handles the auto-hide of the controls and then goes to the gesture
     * detector. A rightward fling outside playback opens the drawer and consumes the event; every
     * other event goes on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // the user touched the screen: cancel any pending hide operation
            if (hideSubscription != null && !hideSubscription.f_()) {
                hideSubscription.a();
            }

            // if the controls are not visible, lets display them
            if(containerPlaybackModeViews.getVisibility() == View.VISIBLE){
                // Example: a tap on hidden playback controls sets controlsHidden here, so its
                // touch-up takes the 10 000 ms branch and clears the flag. A later tap on visible
                // controls takes the short branch instead.
                if (containerPlaybackBtns.getVisibility() == View.GONE) {
                    controlsHidden = true;
                    animateControlsIn();
                }
            } else {
                if (containerButtons.getVisibility() == View.GONE) {
                    animateControlsIn();
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // user let go of the screen: start a timer to hide the controls
            if(containerPlaybackModeViews.getVisibility() == View.VISIBLE && containerPlaybackBtns.getVisibility() == View.VISIBLE && !controlsHidden) {
                // This callback stores the 300 ms hideTimer, so the value only counts for a
                // hideTimer.b(hideAction) call made after the callback has run.
                touchSubscription = c_2.a(200, TimeUnit.MILLISECONDS).a(a_2.a()).b(new d<Long>() {
                    @Override
                    public void a(Long l) {
                        hideTimer = c_2.b(300, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a_2.a());
                    }
                });
            } else {
                hideTimer = c_2.b(10000, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a_2.a());
                controlsHidden = false;
            }

            // Uses whatever hideTimer is stored right now. The handle is kept so the next
            // touch-down can call a() on it.
            hideSubscription = hideTimer.b(hideAction);
        }

        // onTouchEvent sees every event, including the down and up handled above.
        if(gestureDetector.onTouchEvent(event)){
            if(containerPlaybackModeViews.getVisibility() == View.GONE){
                drawerLayout.openDrawer(Gravity.START);
            }
        } else {
            return super.dispatchTouchEvent(event);
        }

        return true;
    }

    /**
     * Returns null once onDestroy has cleared the monitor.
     */
    @Override
    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
    }

    /**
     * Has three levels. From the playing view it sends byte 0 and opens a new list dialog for
     * playbackMode. From the list dialog it closes the dialog and leaves playback. Otherwise it
     * closes the drawer if it is open, or finishes.
     */
    @Override
    public void onBackPressed() {
        if(containerPlaybackModeViews.getVisibility() == View.VISIBLE) {
            // 先发送停止指令，然后打开回放对话框
            c_2.a("")
                .b(a.a.h.a_2.c())
                .a(new e<String, Integer>() {
                    @Override
                    public Integer a(String str) {
                        return sendSingleByte(0);
                    }
                })
                .a(a_2.a())
                .b(new d<Integer>() {
                    @Override
                    public void a(Integer integer) {
                        playbackDialog = PlaybackDialog.newInstance(playbackMode);
                        playbackDialog.show(getFragmentManager(), null);
                    }
                });
        } else if (playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing()) {
            playbackDialog.dismiss();
            exitPlaybackMode();
        } else {
            // Looks the drawer up again instead of using the field; both refer to
            // R.id.drawer_layout.
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if(drawerLayout.isDrawerOpen(Gravity.START)){
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                finish();
            }
        }
    }

    /**
     * Order matters: views must be bound and found before setupClickListeners and
     * initAnimationsAndTimer use them, and usbMonitor must exist before onStart registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // EventBus
        EventBus.getDefault().register(this);
        cameraConnected = false;

        // database
        playbackFiles = new ArrayList<>();
        Database database = new UsbRecordDaoMaster.DevOpenHelper(
                this,
                PrefKeys.recordFilesTableKey).getWritableDb();
        recordDao = new UsbRecordDaoMaster(database).newSession().getUsbRecordFileDao();
        // Each launch starts with an empty file table, so the first list request for each type
        // reads from the device.
        recordDao.deleteAll();

        setupCrashHandler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();
        }

        btnRight = (ImageView) findViewById(R.id.btn_right);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.changeToU));

        // init fields
        exitPending = true;
        SoundPlayer.init(this);
        // Read back as a Boolean that defaults to false. Only the non-fullscreen branch below sets
        // the aspect ratio here; the fullscreen ratio is set only by applyFullscreen.
        fullscreen = (Boolean) SharedPrefsUtil.get(this, PrefKeys.fullscreenFlagKey, false);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                float xDiff = e2.getX() - e1.getX();
                float yDiff = e2.getY() - e1.getY();

                // A fling counts when it moves right more than it moves vertically, or else when
                // its horizontal speed is positive and larger than the vertical speed. Example:
                // 200 px right and 50 px down counts.
                if (xDiff > 0 && xDiff > Math.abs(yDiff)) {
                    return true;
                } else if (velocityX > 0 && velocityX > Math.abs(velocityY)) {
                    return true;
                }

                return false;
            }
        });

        btnMode = (RelativeLayout) findViewById(R.id.btn1);
        btnFormat = (RelativeLayout) findViewById(R.id.btn2);
        btnVersion = (RelativeLayout) findViewById(R.id.btn3);

        btnDisk = (Button) findViewById(R.id.btn_disk);
        lockCheckBox = (CheckBox) findViewById(R.id.btn_lock);
        btnPic = (Button) findViewById(R.id.btn_pic);
        btnVideo = (Button) findViewById(R.id.btn_video);
        voiceCheckBox = (CheckBox) findViewById(R.id.btn_voice);
        imgVideo = (ImageView) findViewById(R.id.img_video);
        imgVideo.setVisibility(View.GONE);
        btnFullscreen = (ImageButton) findViewById(R.id.btn_fullscreen);
        contentMain = (FrameLayout) findViewById(R.id.content_main);
        containerButtons = (LinearLayout) findViewById(R.id.container_buttons);

        videoOn = false;

        // Stored in the static field that every USB helper reads.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        cameraView = (SimpleUVCCameraTextureView) findViewById(R.id.UVCCameraTextureView1);

        if (fullscreen) {
            btnFullscreen.setBackground(getResources().getDrawable(R.drawable.ic_fullscreen_exit_black_24dp));
        } else {
            btnFullscreen.setBackground(getResources().getDrawable(R.drawable.ic_fullscreen_black_24dp));
            cameraView.setAspectRatio((float)previewWidth / (float)previewHeight);
        }

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        // Passes the listener field, so onAttach, onConnect and onDisconnect all work on this
        // activity's state.
        usbMonitor = new USBMonitor(this, deviceConnectListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        setupClickListeners();
        initAnimationsAndTimer();
    }

    /**
     * Registers the monitor and restarts the preview of any camera still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        usbMonitor.register();
        synchronized (cameraLock) {
            if (uvcCamera != null) {
                uvcCamera.startPreview();
            }
        }
    }

    /**
     * Stops the preview, unregisters the monitor and releases the camera. For deviceType 2 it also
     * leaves playback if it is showing, which sends byte 0 to the device.
     */
    @Override
    protected void onStop() {
        super.onStop();
        synchronized (cameraLock) {
            if (uvcCamera != null) {
                uvcCamera.stopPreview();
            }
            if (usbMonitor != null) {
                usbMonitor.unregister();
            }
        }
        releaseCamera();

        // Only deviceType 2 leaves playback here; with type 1 or 0 the playback views stay as they
        // are.
        if(deviceType == 2){
            // exit from playback
            if (containerPlaybackModeViews.getVisibility() == View.VISIBLE || (playbackDialog != null && playbackDialog.getDialog() != null && playbackDialog.getDialog().isShowing())) {
                exitPlaybackMode();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * ThreadMode.MAIN delivers each PlaybackEvent on the main thread. Action 1 plays a file,
     * action 0 leaves playback and action 2 asks for one type's list; other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final PlaybackEvent playbackEvent) {
        switch (playbackEvent.getAction()) {
            case 1:
                // enter playback mode: switch view modes
                containerPlaybackModeViews.setVisibility(View.VISIBLE);
                containerNormalMode.setVisibility(View.GONE);
                containerRecordingFlag.setVisibility(View.GONE);
                // Here getValue() is the file type: 2 hides the video controls and any other value
                // shows them.
                playbackMode = playbackEvent.getValue();

                // display the appropriate controls
                if(playbackMode == 2){
                    // photo mode
                    btnPlaybackPlay.setVisibility(View.GONE);
                    progressVideoPlay.setVisibility(View.GONE);
                    textCurrentProcess.setVisibility(View.GONE);
                    textTotalLength.setVisibility(View.GONE);
                } else {
                    // video mode
                    btnPlaybackPlay.setVisibility(View.VISIBLE);
                    progressVideoPlay.setVisibility(View.VISIBLE);
                    textCurrentProcess.setVisibility(View.VISIBLE);
                    textTotalLength.setVisibility(View.VISIBLE);
                }

                playbackFiles.clear();

                // load files of the certain type
                List<UsbRecordFile> files = recordDao.queryBuilder()
                        .where(UsbRecordFileDao.Properties.fileType.eq(Integer.valueOf(playbackEvent.getValue())))
                        .list();
                playbackFiles.addAll(files);

                // The last file whose index equals getPosition() becomes playbackIndex. With no
                // match, playbackIndex keeps its old value.
                for(int i = 0; i < playbackFiles.size(); i++){
                    if(playbackFiles.get(i).getIndex() ==  playbackEvent.getPosition()){
                        playbackIndex = i;
                    }
                }

                c_2.a("")
                .a(a_2.a())
                .b(new d<String>() {
                    @Override
                    public void a(String obj) {
                        // getPosition() is sent as the file id, the same value that was matched
                        // against getIndex() above.
                        startPlayback(playbackEvent.getValue(), playbackEvent.getPosition());
                    }
                });

                break;
            case 0:
                // exit playback mode
                exitPlaybackMode();
                c_2.a("").b(a.a.h.a_2.c()).b(new PlaybackListCloser(this));
                break;
            case 2:
                // request files by the special type
                int fileType = playbackEvent.getValue();
                // Each type is read from the device only the first time after entering or leaving
                // playback; later requests reload its rows from recordDao.
                if(fileType == 0){
                    if(!sentMode0){
                        runPlaybackFlow(fileType);
                    } else {
                        playbackDialog.loadRecords(fileType);
                    }
                } else if(fileType == 1){
                    if(!sentMode1){
                        runPlaybackFlow(fileType);
                    } else {
                        playbackDialog.loadRecords(fileType);
                    }
                } else if(fileType == 2){
                    if(!sentMode2){
                        runPlaybackFlow(fileType);
                    } else {
                        playbackDialog.loadRecords(fileType);
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Handles the four playback buttons. Prev, play and next first call a() on a pending
     * touchSubscription and go back to the 10 000 ms hide value.
     */
    @OnClick({R.id.btn_exit_playback_mode, R.id.btn_play_prev, R.id.btn_playback_play, R.id.btn_play_next})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_exit_playback_mode:
                // exit playback mode
                c_2.a("")
                .b(a.a.h.a_2.c())
                .a(new e<String, Integer>() {
                    @Override
                    public Integer a(String str) {
                        return sendSingleByte(0x00);
                    }
                })
                .a(a_2.a())
                .b(new d<Integer>() {
                    @Override
                    public void a(Integer integer) {
                        // Clears the title and progress display before the list dialog is opened
                        // again.
                        textPlayingFileTitle.setText("");
                        progressVideoPlay.setProgress(0);
                        textCurrentProcess.setText(formatTime(0));
                        playbackDialog = PlaybackDialog.newInstance(playbackMode);
                        playbackDialog.show(getFragmentManager(), null);
                    }
                });
                break;
            case R.id.btn_play_prev:
                // play previous file

                // reset display subscription
                if(touchSubscription != null && !touchSubscription.f_()){
                    touchSubscription.a();
                    hideTimer = c_2.b(10000, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a_2.a());
                    controlsHidden = false;
                }

                textPlayingFileTitle.setText("");
                int arrayLen = playbackFiles.size();

                // Wraps around: with 4 files, prev from index 0 goes to 3. With one file it shows
                // the toast and still replays that file, because startPlayback is called in both
                // cases.
                if(arrayLen != 1){
                    if(playbackIndex == 0){
                        playbackIndex = arrayLen - 1;
                    } else {
                        playbackIndex = playbackIndex - 1;
                    }
                } else {
                    Toast.makeText(this, "No More", Toast.LENGTH_SHORT).show();
                }

                startPlayback(playbackFiles.get(playbackIndex).getFileType(), playbackFiles.get(playbackIndex).getIndex());

                break;
            case R.id.btn_playback_play:
                // reset display subscription
                if(touchSubscription != null && !touchSubscription.f_()){
                    touchSubscription.a();
                    hideTimer = c_2.b(10000, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a_2.a());
                    controlsHidden = false;
                }

                // play or pause
                if(playing){
                    // While playing, sends 2 and reads byte 24: 1 keeps the pause icon, and any
                    // other value shows the play icon and stops the counter.
                    c_2.a("")
                    .b(a.a.h.a_2.c())
                    .a(new e<String, Integer>() {
                        @Override
                        public Integer a(String obj) {
                            return sendSingleByte(2);
                        }
                    })
                    .a(new e<Integer, Integer>() {
                        @Override
                        public Integer a(Integer integer) {
                            return readCommandByte(24);
                        }
                    })
                    .a(a_2.a())
                    .b(new d<Integer>() {
                        @Override
                        public void a(Integer readResult) {
                            if(readResult == 1){
                                playing = true;
                                btnPlaybackPlay.setBackgroundResource(R.drawable.ic_pause_white_48dp);
                            } else if(readResult == 2){
                                playing = false;
                                btnPlaybackPlay.setBackgroundResource(R.drawable.ic_play_arrow_white_48dp);
                                stopProgressTimer();
                            } else {
                                playing = false;
                                btnPlaybackPlay.setBackgroundResource(R.drawable.ic_play_arrow_white_48dp);
                                stopProgressTimer();
                            }
                        }
                    });
                } else {
                    // While paused, sends 1 and reads byte 24. Only 1 restarts the counter and
                    // shows pause.
                    c_2.a("")
                    .b(a.a.h.a_2.c())
                    .a(new e<String, Integer>() {
                        @Override
                        public Integer a(String obj) {
                            return sendSingleByte(1);
                        }
                    })
                    .a(new e<Integer, Integer>() {
                        @Override
                        public Integer a(Integer integer) {
                            return readCommandByte(24);
                        }
                    })
                    .a(a_2.a())
                    .b(new d<Integer>() {
                        @Override
                        public void a(Integer readResult) {
                            // If the last run had already finished, the position goes back to 0
                            // before the counter restarts.
                            if(readResult == 1){
                                if(playbackPosition > playbackDuration){
                                    playbackPosition = 0;
                                }
                                startProgressTimer();
                                playing = true;
                                btnPlaybackPlay.setBackgroundResource(R.drawable.ic_pause_white_48dp);
                            } else if(readResult == 2){
                                playing = false;
                                btnPlaybackPlay.setBackgroundResource(R.drawable.ic_play_arrow_white_48dp);
                            } else {
                                playing = false;
                                btnPlaybackPlay.setBackgroundResource(R.drawable.ic_play_arrow_white_48dp);
                            }
                        }
                    });
                }
                break;
            case R.id.btn_play_next:
                // play next file

                // reset display subscription
                if(touchSubscription != null && !touchSubscription.f_()){
                    touchSubscription.a();
                    hideTimer = c_2.b(10000, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a_2.a());
                    controlsHidden = false;
                }

                textPlayingFileTitle.setText("");
                int fileLen = playbackFiles.size();
                // With 4 files, next from index 3 goes to 0. Unlike prev, a single file only shows
                // the toast and nothing is replayed.
                if(fileLen != 1){
                    if(playbackIndex == (fileLen - 1)){
                        playbackIndex = 0;
                    } else {
                        playbackIndex = playbackIndex + 1;
                    }

                    startPlayback(playbackFiles.get(playbackIndex).getFileType(), playbackFiles.get(playbackIndex).getIndex());

                } else {
                    Toast.makeText(this, "No More", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
