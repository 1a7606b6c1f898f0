/*
 * Shows a modal dialog for one reminder. In demonstration mode it plays an audio file, with a
 * play/pause button and animated sound bars; otherwise it shows the text that FunctionClass loads
 * from the file. The constructor registers the object as a lifecycle observer, so the owner's
 * pause dismisses the dialog. Every dismissal runs one listener, which clears the text view,
 * releases the MediaPlayer and tells the OnDialogCloseListener. updateDemonstrationFile changes
 * the path and title that the next show call uses.
 */
package ru.fenrivel.remind_task;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.IOException;

public class AudioPlayerDialog implements DefaultLifecycleObserver {
    private final FunctionClass mFunctionClass;
    private AlertDialog dialog;
    private TextView demon_text;
    private String audioFilePath;
    private MediaPlayer mediaPlayer;
    private String itemTime;
    private final Context context;
    /**
     * Called once per dismissal, and also when show stops because the file cannot be played; may
     * be null.
     */
    private final OnDialogCloseListener closeListener;

    public AudioPlayerDialog(Context context, String itemTime, String audioFilePath,Lifecycle lifecycle, OnDialogCloseListener closeListener) {
        this.context = context;
        this.audioFilePath = audioFilePath;
        this.itemTime = itemTime;
        this.closeListener = closeListener;
        mFunctionClass = new FunctionClass(context);
        lifecycle.addObserver(this);
    }

    public interface OnDialogCloseListener {
        void onDialogClosed();
    }

    /**
     * Each call builds a new dialog and stores it in the dialog field, so onPause only reaches the
     * latest one.
     */
    public void show(boolean demonstration) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle);
        View dialogView;
        if (demonstration) {
            // Playback is started before the view is inflated, so sound begins before the dialog
            // appears. A file that cannot be played opens no dialog; the listener still hears of
            // the close.
            prepareAndPlayAudio();
            if (mediaPlayer == null) {
                if (closeListener != null) closeListener.onDialogClosed();
                return;
            }
            dialogView = LayoutInflater.from(context).inflate(R.layout.cont_play_list, null);
        }else{
            dialogView = LayoutInflater.from(context).inflate(R.layout.cont_demon_text, null);
        }
        dialogBuilder.setView(dialogView)
                .setCancelable(false)
                .setTitle(itemTime)
                .setPositiveButton(R.string.clos, (dialog, which) -> dialog.dismiss());
        if (demonstration) {
            LinearLayout barsLayout = dialogView.findViewById(R.id.newlbarsound);
            ImageButton imageButton = dialogView.findViewById(R.id.dialog_playstop);
            View bar1 = dialogView.findViewById(R.id.bar1);
            View bar2 = dialogView.findViewById(R.id.bar2);
            View bar3 = dialogView.findViewById(R.id.bar3);
            View bar4 = dialogView.findViewById(R.id.bar4);
            View bar5 = dialogView.findViewById(R.id.bar5);
            View[] barsound = new View[]{bar1, bar2, bar3, bar4, bar5};

            // The button toggles on the player's live state, so the icon and bars follow the real
            // playback; after completion the player sits at position 0, and start replays from the
            // beginning.
            imageButton.setOnClickListener(v -> {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_pause_24px));
                    MYAnimationUtils.stopSoundBarAnimation(barsound);
                    barsLayout.setVisibility(View.INVISIBLE);
                } else {
                    mediaPlayer.start();
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_24px));
                    barsLayout.setVisibility(View.VISIBLE);
                    MYAnimationUtils.startSoundBarAnimation(barsound);
                }
            });
            // prepareAndPlayAudio has already started the player, so the dialog opens with the
            // pause icon and moving bars.
            imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_24px));
            barsLayout.setVisibility(View.VISIBLE);
            MYAnimationUtils.startSoundBarAnimation(barsound);

            // Rewinding on completion lets the next button press replay the file; the bars are
            // stopped only if they are still shown, since a pause may already have hidden them.
            mediaPlayer.setOnCompletionListener(mp -> {
                mediaPlayer.seekTo(0);
                imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_arrow_24px));
                if (barsLayout.getVisibility() == View.VISIBLE) {
                    MYAnimationUtils.stopSoundBarAnimation(barsound);
                    barsLayout.setVisibility(View.INVISIBLE);
                }
            });
        }else{
            demon_text = dialogView.findViewById(R.id.demon_txt);
            // In text mode audioFilePath names a text file, and its contents become the dialog
            // body.
            String preText = mFunctionClass.loadText(audioFilePath);
            demon_text.setText(preText);
        }
        // This is the one cleanup path for both modes, so releasing the player here stops playback
        // however the dialog closes.
        dialogBuilder.setOnDismissListener(dialog -> {
            if (demon_text != null) demon_text.setText("");
            releaseMediaPlayer();
            if (closeListener != null) {  closeListener.onDialogClosed();}
        });
        dialog = dialogBuilder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.custom_dialog_fon));
        }
        dialog.show();
    }

    /**
     * Releasing the player stops any playback of the old file; an open dialog keeps its old title
     * and view until show is called again.
     */
    public void updateDemonstrationFile(String newFilePath, String newItemTime) {
        audioFilePath = newFilePath;
        itemTime = newItemTime;
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }
    }

    /**
     * setDataSource and prepare run synchronously on the calling thread; on an IOException a toast
     * is shown and mediaPlayer is left null, which show checks so that it opens no dialog.
     */
    private void prepareAndPlayAudio() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Toast.makeText(context, R.string.error_load_file, Toast.LENGTH_SHORT).show();
            releaseMediaPlayer();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Setting the field to null marks the player as gone; show and updateDemonstrationFile test
     * for null rather than asking the player's state.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
