/*
 * Looks up the activity's recording, playback and progress views in an inflated view tree and
 * stores them in the activity's fields. It also attaches a debounced click handler to the four
 * playback buttons, and each handler forwards to the activity's onViewClicked. The constructor
 * does all of this binding at once, and unbind later clears every field and handler. unbind can
 * succeed only once per instance.
 */
package com.melbedex.edr;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zhy.android.percent.support.PercentLinearLayout;
import com.zhy.android.percent.support.PercentRelativeLayout;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Acts as the bound flag: unbind reads it to detect a second call, then sets it to null.
     */
    private MainActivity target;

    /**
     * These four views are kept only so unbind can remove the click listeners it attached, because
     * the activity's own button fields are nulled first.
     */
    private View exitPlaybackModeView;
    private View playbackPlayView;
    private View playPrevView;
    private View playNextView;

    /**
     * Each required lookup fails if its id is missing from source or the view has the wrong type,
     * so the layout must contain all thirteen ids.
     */
    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.containerRecordingFlag = Utils.findRequiredViewAsType(source, R.id.container_recording_flag, "field 'containerRecordingFlag'", LinearLayout.class);
        target.containerNormalMode = Utils.findRequiredViewAsType(source, R.id.container_normal_mode, "field 'containerNormalMode'", PercentRelativeLayout.class);
        View view;
        // The description string names both the field and the click method, so a failed lookup
        // reports both uses of the view.
        view = Utils.findRequiredView(source, R.id.btn_exit_playback_mode, "field 'btnExitPlaybackMode' and method 'onViewClicked'");
        target.btnExitPlaybackMode = Utils.castView(view, R.id.btn_exit_playback_mode, "field 'btnExitPlaybackMode'", ImageButton.class);
        exitPlaybackModeView = view;
        // The debouncing listener ignores a click that lands right after another one, so a fast
        // double tap reaches onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // All four buttons share this one handler, so onViewClicked has to tell them apart
                // by the clicked view's id.
                target.onViewClicked(v);
            }
        });
        target.containerPlaybackModeViews = Utils.findRequiredViewAsType(source, R.id.container_playback_mode_views, "field 'containerPlaybackModeViews'", PercentRelativeLayout.class);
        target.containerPlaybackBtns = Utils.findRequiredViewAsType(source, R.id.container_playback_btns, "field 'containerPlaybackBtns'", PercentLinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_playback_play, "field 'btnPlaybackPlay' and method 'onViewClicked'");
        target.btnPlaybackPlay = Utils.castView(view, R.id.btn_playback_play, "field 'btnPlaybackPlay'", Button.class);
        playbackPlayView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_play_prev, "field 'btnPlayPrev' and method 'onViewClicked'");
        target.btnPlayPrev = Utils.castView(view, R.id.btn_play_prev, "field 'btnPlayPrev'", Button.class);
        playPrevView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_play_next, "field 'btnPlayNext' and method 'onViewClicked'");
        target.btnPlayNext = Utils.castView(view, R.id.btn_play_next, "field 'btnPlayNext'", Button.class);
        playNextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.textPlayingFileTitle = Utils.findRequiredViewAsType(source, R.id.text_playing_file_title, "field 'textPlayingFileTitle'", TextView.class);
        target.progressVideoPlay = Utils.findRequiredViewAsType(source, R.id.progress_video_play, "field 'progressVideoPlay'", ProgressBar.class);
        target.progressPic = Utils.findRequiredViewAsType(source, R.id.progress_pic, "field 'progressPic'", ProgressBar.class);
        target.textCurrentProcess = Utils.findRequiredViewAsType(source, R.id.text_current_process, "field 'textCurrentProcess'", TextView.class);
        target.textTotalLength = Utils.findRequiredViewAsType(source, R.id.text_total_length, "field 'textTotalLength'", TextView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind call throws instead of silently clearing fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields are, so the bound flag is reset even if a later step
        // fails.
        this.target = null;

        target.containerRecordingFlag = null;
        target.containerNormalMode = null;
        target.btnExitPlaybackMode = null;
        target.containerPlaybackModeViews = null;
        target.containerPlaybackBtns = null;
        target.btnPlaybackPlay = null;
        target.btnPlayPrev = null;
        target.btnPlayNext = null;
        target.textPlayingFileTitle = null;
        target.progressVideoPlay = null;
        target.progressPic = null;
        target.textCurrentProcess = null;
        target.textTotalLength = null;

        // Removing each listener drops the view's reference to the anonymous listener, which holds
        // the activity through target.
        exitPlaybackModeView.setOnClickListener(null);
        exitPlaybackModeView = null;
        playbackPlayView.setOnClickListener(null);
        playbackPlayView = null;
        playPrevView.setOnClickListener(null);
        playPrevView = null;
        playNextView.setOnClickListener(null);
        playNextView = null;

    }
}
