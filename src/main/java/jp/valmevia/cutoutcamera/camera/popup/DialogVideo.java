/*
 * Plays a video file in a full-screen dialog with a seek bar that both follows and controls
 * playback. The constructor shows the dialog and starts loading the path. Once the player is
 * prepared, onPrepared scales the bar to the duration, starts playback and begins a polling loop
 * in run that moves the bar every SEEK_STEP milliseconds. User drags seek the video, and the end
 * of the clip rewinds into a seek whose completion restarts play, so the clip loops until dismiss
 * clears the view and the loop stops.
 */
package jp.valmevia.cutoutcamera.camera.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import jp.valmevia.cutoutcamera.R;

public class DialogVideo implements DialogInterface.OnDismissListener,SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnPreparedListener,MediaPlayer.OnSeekCompleteListener,MediaPlayer.OnCompletionListener,
        Runnable
{
    /**
     * Seek bar granularity in milliseconds: one progress unit is 100 ms, so a 12,345 ms clip gets
     * a bar max of 123.
     */
    private static final int SEEK_STEP=100;
    private Dialog dialog;
    private VideoView videoView;
    public DialogVideo(View view,String video){
        Context context=view.getContext();
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout root=(LinearLayout)inflater.inflate(R.layout.camera_popup_video,null);
        VideoView videoView=(VideoView)root.findViewById(R.id.videoView);
        this.videoView=videoView;
        Dialog dialog=new Dialog(context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.dialog=dialog;
        dialog.setContentView(root);
        dialog.setOnDismissListener(this);
        dialog.show();
        // The listeners are set before setVideoPath so the prepared callback, which needs dialog
        // and videoView, is in place before loading starts.
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setVideoPath(video);
    }
    @Override
    public void onDismiss(DialogInterface dialog){
        dismiss();
    }
    /**
     * Clearing videoView also ends the polling loop, because run only reschedules itself while the
     * field is non-null.
     */
    public void dismiss(){
        if(dialog!=null){
            dialog.dismiss();
        }
        dialog=null;
        videoView=null;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer){
        SeekBar seekBar=(SeekBar)dialog.findViewById(R.id.seekVideo);
        int duration=videoView.getDuration();
        // Integer division truncates, e.g. a duration of 12,345 ms gives max 123, so the last
        // partial step is not on the bar.
        seekBar.setMax(duration/SEEK_STEP);
        videoView.start();
        seekBar.setOnSeekBarChangeListener(this);
        // VideoView only hands out its MediaPlayer in this callback, so the seek-complete listener
        // is attached here; together with onCompletion it makes the clip loop.
        mediaPlayer.setOnSeekCompleteListener(this);
        // Starts the progress polling; from then on run reschedules itself on the video view.
        seekBar.postDelayed(this,SEEK_STEP);
    }
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer){
        videoView.start();
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer){
        // Rewinding at the end triggers onSeekComplete, which calls start again, so the video
        // repeats.
        videoView.seekTo(0);
    }

    private void setPosition(int position){
        SeekBar seekBar=(SeekBar)dialog.findViewById(R.id.seekVideo);
        // Converts milliseconds to bar units, e.g. position 4,250 ms becomes progress 42.
        seekBar.setProgress(position/SEEK_STEP);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
        // Only user drags seek; progress set by setPosition arrives with fromUser false, so the
        // polling does not cause seeks.
        if(fromUser){
            // Converts back to milliseconds, e.g. progress 42 seeks to 4,200 ms; the finished seek
            // resumes play in onSeekComplete.
            videoView.seekTo(progress*SEEK_STEP);
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar){
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar){
    }
    /* Runnable */
    @Override
    public void run(){
        // The loop stops for good once dismiss has set videoView to null.
        VideoView view=videoView;
        if(view!=null){
            int position=view.getCurrentPosition();
            setPosition(position);
            view.postDelayed(this,SEEK_STEP);
        }
    }
}
