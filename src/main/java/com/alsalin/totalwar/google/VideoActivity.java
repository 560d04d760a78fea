package com.alsalin.totalwar.google;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.alsalin.common.Global;

/**
 * Plays Global.videoUrl + the videoPath extra that TotalwarHelper.playVideo puts on Global.intent,
 * full screen (the manifest's theme), and closes when the video completes.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(Global.videoUrl + getIntent().getStringExtra("videoPath")));
		videoView.start();
	}
}
