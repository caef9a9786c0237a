/*
 * Plays an arrival alarm and undoes it. startAlarm first stops any alarm already running, records
 * the current alarm-stream volume, raises it to the maximum, starts a looping player and
 * optionally a repeating vibration; stopAlarm releases the player, cancels vibration and puts the
 * recorded volume back. savedAlarmVolume is non-null only between startAlarm and stopAlarm, while
 * mediaPlayer can stay null during an alarm if no tone could be played.
 */
package com.belvevia.app.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Rings an arrival alarm: the destination's ringtone (else the default alarm tone) looping on the
 * alarm stream at full volume, and a repeating vibration.
 */
class AlarmTriggerManager(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private var mediaPlayer: MediaPlayer? = null
    // The alarm volume before it was raised, restored by stopAlarm
    private var savedAlarmVolume: Int? = null

    fun startAlarm(
        destId: Long,
        destName: String,
        distance: Float,
        ringtoneUri: String?,
        isVibrationEnabled: Boolean
    ) {
        Log.d(TAG, "Alarm for $destId '$destName' at ${distance}m")
        // Stopping first matters: it restores the previous volume before the next line reads it,
        // so a second start saves the user's level rather than the raised maximum.
        stopAlarm()

        savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        // The flag 0 changes the volume without showing any volume UI.
        audioManager.setStreamVolume(
            AudioManager.STREAM_ALARM,
            audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            0
        )

        val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val uri = ringtoneUri?.let { Uri.parse(it) } ?: defaultUri
        // A custom tone that fails falls back to the default alarm tone once; if that fails too,
        // or the failing tone was already the default, no sound plays but vibration still starts.
        mediaPlayer = play(uri) ?: if (uri != defaultUri) play(defaultUri) else null

        if (isVibrationEnabled) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0))
        }
    }

    private fun play(uri: Uri): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(context, uri)
            player.isLooping = true
            player.prepare()
            player.start()
            player
        } catch (e: Exception) {
            Log.e(TAG, "Cannot play $uri", e)
            player.release()
            null
        }
    }

    fun stopAlarm() {
        mediaPlayer?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        mediaPlayer = null
        vibrator.cancel()
        savedAlarmVolume?.let { audioManager.setStreamVolume(AudioManager.STREAM_ALARM, it, 0) }
        savedAlarmVolume = null
    }

    companion object {
        private const val TAG = "AlarmTriggerManager"
        // Off/on times in milliseconds; the pattern repeats from index 0
        private val VIBRATION_PATTERN = longArrayOf(0, 800, 600)
    }
}
