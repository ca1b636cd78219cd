package com.melbedex.edr;

import a.a.c_2;

import com.melbedex.edr.dialog.PlaybackDialog;

import java.util.concurrent.TimeUnit;

/**
 * Runs after a successful switch to playback; switchResult is never read. It reads the device mode
 * (command 10) every 500 ms and shows the playback list the first time it reads 1.
 */
class PlaybackListOpener implements a.a.d.d<Integer> {
    final MainActivity activity;
    PlaybackListOpener(MainActivity activity) {
            this.activity = activity;
        }

    @Override
    public void a(Integer switchResult) {
                activity.sequenceSubscription = c_2.a(500L, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(new a.a.d.e<Long, Integer>() {
                    @Override
                    public Integer a(Long tick) {
                        Integer result;

                        // Ticks below 60 read command byte 10. From 60 on, the sequence ends
                        // itself, closes the loading dialog and returns 0.
                        if (tick < 60L) {
                            result = activity.readCommandByte(10);
                        } else {
                            if (activity.sequenceSubscription != null && !activity.sequenceSubscription.f_()) {
                                activity.sequenceSubscription.a();
                            }
                            // Posted with runOnUiThread so the dialog is dismissed on the UI
                            // thread, whichever thread runs this mapper.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.loadingDialog.isShowing()) {
                                        activity.loadingDialog.dismiss();
                                    }
                                }
                            });
                            result = 0;
                        }
                        return result;
                    }
                }).b(a.a.a.b.a_2.a()).b(new a.a.d.d<Integer>() {
                    @Override
                    public void a(Integer mode) {
                        // Only 1 opens playback; 0 from the cut-off branch and any other value are
                        // ignored.
                        if (mode == 1) {
                            if (activity.loadingDialog.isShowing()) {
                                activity.loadingDialog.dismiss();
                            }
                            // Reuses the existing dialog; PlaybackListCloser sets it to null after
                            // closing playback.
                            if (activity.playbackDialog == null) {
                                activity.playbackDialog = new PlaybackDialog();
                            }
                            activity.playbackDialog.show(activity.getFragmentManager(), null);
                            // Ends the sequence after the first 1 so the dialog is not shown
                            // again.
                            if (activity.sequenceSubscription != null && !activity.sequenceSubscription.f_()) {
                                activity.sequenceSubscription.a();
                            }
                        }

                    }
                });
            }
        }
