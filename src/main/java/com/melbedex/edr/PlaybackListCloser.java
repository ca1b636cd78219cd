package com.melbedex.edr;

import a.a.c_2;

import java.util.concurrent.TimeUnit;

/**
 * Runs after playback is left: sends command 19 (camera mode), then closes the playback list, stops
 * the progress timer and the list read, and clears the dialog for the next entry.
 */
class PlaybackListCloser implements a.a.d.d<String> {
    final MainActivity activity;
    PlaybackListCloser(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void a(String s) {
            // Command 19 goes out first; the clean-up below runs only in the callback, never
            // directly here.
            activity.sendCommandRaw(19);
            c_2.b(1000L, TimeUnit.MILLISECONDS, a.a.h.a_2.c()).a(a.a.a.b.a_2.a()).b(new a.a.d.d<Long>() {
                @Override
                public void a(Long aLong) {
                    // The dialog may exist without ever having been shown, so getDialog() is
                    // checked before dismissing.
                    if (activity.playbackDialog != null && activity.playbackDialog.getDialog() != null
                            && activity.playbackDialog.getDialog().isShowing()) {
                        activity.playbackDialog.getDialog().dismiss();
                    }
                    activity.stopProgressTimer();
                    if (activity.pollSubscription != null && !activity.pollSubscription.f_()) {
                        activity.pollSubscription.a();
                    }
                    // Cleared so PlaybackListOpener builds a new PlaybackDialog next time.
                    activity.playbackDialog = null;
                    if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.dismiss();
                    }
                }
            });

        }
    }
