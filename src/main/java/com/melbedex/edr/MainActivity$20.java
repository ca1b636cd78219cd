package com.melbedex.edr;

import a.a.c_2;

import com.melbedex.edr.dialog.PlaybackDialog;

import java.util.concurrent.TimeUnit;

/**
 * Handler for a prior step's result; result1 is never read, so any value starts the sequence
 * below.
 */
class MainActivity$20 implements a.a.d.d<Integer> {
    final MainActivity activity;
    MainActivity$20(MainActivity this$0) {
            activity = this$0;
        }

    @Override
    public void a(Integer result1) {
                activity.sequenceSubscription = c_2.a(500L, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(new a.a.d.e<Long, Integer>() {
                    @Override
                    public Integer a(Long s) {
                        Integer result;

                        // Values of s below 60 read command byte 10. From 60 on, the sequence ends
                        // itself, closes the loading dialog and returns 0.
                        if (s < 60L) {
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
                    public void a(Integer re) {
                        // Only 1 opens playback; 0 from the cut-off branch and any other value are
                        // ignored.
                        if (re == 1) {
                            if (activity.loadingDialog.isShowing()) {
                                activity.loadingDialog.dismiss();
                            }
                            // Reuses the existing dialog; MainActivity$54 sets it to null after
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
