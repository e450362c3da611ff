/*
 * Stand-in for the YouTube Android Player API (see YouTubePlayer): a fragment whose view shows the
 * cued video id; a click on it toggles fullscreen, as the real player's fullscreen button does.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private final Player player = new Player();
    private TextView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setMinHeight(200);
        view.setOnClickListener(v -> player.setFullscreen(!player.fullscreen));
        player.show();
        return view;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored and success is reported at once, so onInitializationFailure is
        // never reached through this stub. The real fragment can report failure from the YouTube
        // service.
        listener.onInitializationSuccess(this, player, false);
    }

    private class Player implements YouTubePlayer {
        private String videoId;
        private boolean fullscreen;
        private OnFullscreenListener fullscreenListener;

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            show();
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            show();
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        void show() {
            if (view != null) {
                view.setText("\u25B6 " + videoId + (fullscreen ? " (fullscreen)" : ""));
            }
        }
    }
}
