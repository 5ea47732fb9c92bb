/*
 * A process-wide singleton that plays sounds through MediaPlayer. getInstance must be called
 * before any other method, because the static context it stores is used to create players and to
 * reach AudioManager. Five cue players are created on first use and then reused. All of them
 * except the du player first check the SoundIsOn setting, which defaults to true. A separate
 * player field is shared by the background and looping methods, while playSoundEffect builds a new
 * player for each call. initSoundPool loads the same raw clips into a SoundPool and publishes
 * their ids in static fields.
 */
package apps.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.rentelix.shell.shop.ydt.R;

/**
 * 音频播放
 */
public class AppsAudioPlayer {
	private static AppsAudioPlayer instance = null;
	/**
	 * Replaced on every getInstance call, so the most recent caller's context is used for all
	 * later playback and volume calls.
	 */
	private static Context context = null;
	/**
	 * Shared by playBackgroundEffect, playSoundLoop and stopBackgroundEffect, so at most one of
	 * those sounds plays at a time.
	 */
	private MediaPlayer player = null;
	public MediaPlayer menuPlayer = null;
	public MediaPlayer msgPlayer = null;
	public MediaPlayer sendPlayer = null;
	public MediaPlayer duPlayer = null;
	public MediaPlayer defaultPlayer = null;
	boolean soundPoolLoadOK = false;
	private SoundPool mSoundPool; // 声音池
	/**
	 * Ids returned by SoundPool.load in initSoundPool; each stays 0 until that method runs.
	 */
	public static int msgSoundID;
	public static int sendSoundID;
	public static int duSoundID;
	public static int defaultSoundID;

	private AppsAudioPlayer() {
	}

	public static AppsAudioPlayer getInstance(Context con) {
		if (instance == null) instance = new AppsAudioPlayer();
		context = con;
		return instance;
	}

	/**
	 * index is an absolute level on the music stream. Flags of 0 means the system volume UI is not
	 * shown.
	 */
	public void setVolume(int index) {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	public int getVolume() {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void playSoundEffect(int resID) {
		try {
			// Builds a fresh player on each call, so repeated effects can overlap. Each one is
			// released when it completes.
			MediaPlayer player = MediaPlayer.create(context, resID);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/** 播放提示音 **/
	public void playMsgSound(MediaPlayer.OnCompletionListener listener) {
		// The result is cast to Boolean and unboxed by the if statement, so a null result would
		// throw here.
		Boolean soundIsOn = (Boolean) AppsLocalConfig.readConfig(context, "SoundIsOn", true, 2);
		if (soundIsOn) {
			// Created once and reused, so calling start again while the clip is still playing does
			// not start a second copy. The completion listener is replaced on every call.
			if (msgPlayer == null) msgPlayer = MediaPlayer.create(context, R.raw.msg);
			msgPlayer.setOnCompletionListener(listener);
			msgPlayer.start();
		}
	}

	/** 播放发送提示音 **/
	public void playSendSound(MediaPlayer.OnCompletionListener listener) {
		Boolean soundIsOn = (Boolean) AppsLocalConfig.readConfig(context, "SoundIsOn", true, 2);
		if (soundIsOn) {
			if (sendPlayer == null) sendPlayer = MediaPlayer.create(context, R.raw.send);
			sendPlayer.setOnCompletionListener(listener);
			sendPlayer.start();
		}
	}

	/** 播放 du 提示音，不受声音开关控制 **/
	public void playDuSound(MediaPlayer.OnCompletionListener listener) {
		// Same lazy creation and reuse as the other cue players.
		if (duPlayer == null) duPlayer = MediaPlayer.create(context, R.raw.du);
		duPlayer.setOnCompletionListener(listener);
		duPlayer.start();
	}

	/** 播放菜单提示音 **/
	public void playMenuSound(MediaPlayer.OnCompletionListener listener) {
		Boolean soundIsOn = (Boolean) AppsLocalConfig.readConfig(context, "SoundIsOn", true, 2);
		if (soundIsOn) {
			if (menuPlayer == null) menuPlayer = MediaPlayer.create(context, R.raw.ben);
			menuPlayer.setOnCompletionListener(listener);
			menuPlayer.start();
		}
	}

	/** 播放默认音效 **/
	public void playDefaultSound(MediaPlayer.OnCompletionListener listener) {
		Boolean soundIsOn = (Boolean) AppsLocalConfig.readConfig(context, "SoundIsOn", true, 2);
		if (soundIsOn) {
			if (defaultPlayer == null) defaultPlayer = MediaPlayer.create(context, R.raw.none);
			defaultPlayer.setOnCompletionListener(listener);
			defaultPlayer.start();
		}
	}

	/**
	 * Stops and releases only while "SoundIsOn" is set; otherwise the player is kept. Dropping the
	 * reference makes the next playDefaultSound create a new player.
	 */
	public void stopDefaultSound() {
		Boolean soundIsOn = (Boolean) AppsLocalConfig.readConfig(context, "SoundIsOn", true, 2);
		if (soundIsOn) {
			if (defaultPlayer != null) {
				defaultPlayer.stop();
				defaultPlayer.setOnCompletionListener(null);
				defaultPlayer.release();
				defaultPlayer = null;
			}
		}
	}

	/**
	 * Reports only the default player; the other cue players and the shared player are not
	 * checked.
	 */
	public boolean isPlaying() {
		if (defaultPlayer != null) return defaultPlayer.isPlaying();
		return false;
	}

	public void initSoundPool() {
		// At most two streams play at once on the music stream. load returns its id right away
		// while decoding continues in the background.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		msgSoundID = mSoundPool.load(context, R.raw.msg, 1);
		sendSoundID = mSoundPool.load(context, R.raw.send, 1);
		duSoundID = mSoundPool.load(context, R.raw.du, 1);
		defaultSoundID = mSoundPool.load(context, R.raw.none, 1);

	}

	// 播放音频文件
	public void playBackgroundEffect(int resID) {
		try {
			// playBackgroundEffect and playSoundLoop share one player field. Starting either one
			// stops and releases whatever the other was playing.
			if (player != null) {
				player.stop();
				player.release();
			}
			player = MediaPlayer.create(context, resID);
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nulling the field after release stops a later play call from stopping or releasing a player
	 * that is already released.
	 */
	public void stopBackgroundEffect() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public void playSoundLoop(int resID) {
		try {
			if (player != null) {
				player.stop();
				player.release();
			}
			player = MediaPlayer.create(context, resID);
			// A looping player never completes on its own. In this class it ends only through
			// stopBackgroundEffect, or when another playBackgroundEffect or playSoundLoop call
			// replaces it.
			player.setLooping(true);
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
