package com.ixlerel.dev11395.app108560;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

/**
 * Preferences screen of the podcast screens, where the play mode is chosen: stream an episode, or
 * download it and then play it. Both podcast screens start it from their options menu and read the
 * chosen mode with {@link #getPlaybackMode(Context)} on their next start.
 */
public class PodcastPreferences extends AppCompatActivity {

    private static final String PREFERENCES_NAME = "podcast_preferences";
    /** The play mode is stored under this key by its constant's name. */
    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    /**
     * Returns the play mode chosen on this screen, STREAM until another is chosen. The screens call
     * it on every start, so a choice made here takes effect when they come back.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        final String name = getPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(name);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shows the stored mode checked and stores the mode of whichever button gets checked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences);
        final RadioGroup playMode = (RadioGroup) findViewById(R.id.play_mode);
        playMode.check(getPlaybackMode(this) == PlaybackMode.STREAM
                ? R.id.play_mode_stream : R.id.play_mode_download);
        playMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final PlaybackMode mode = checkedId == R.id.play_mode_stream
                        ? PlaybackMode.STREAM : PlaybackMode.DOWNLOAD;
                getPreferences(PodcastPreferences.this).edit()
                        .putString(KEY_PLAYBACK_MODE, mode.name()).apply();
            }
        });
    }
}
